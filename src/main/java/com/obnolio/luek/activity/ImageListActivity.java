/*
 * Lists the tasks under the current menu path as image items, grouped by category. It reads task
 * directory names from a JSON listing, drops tasks outside their validity window, and stops with
 * an error screen on an empty info.json. onCreate wires clicks, starts billing setup and reads the
 * stored restore flag, then builds background, header and list in that order, since the seasonal
 * entry reuses the header's figure view and headerParams. Bitmaps decoded here are kept for
 * recycling in onDestroy, and restoring purchases marks each owned SKU as bought.
 */
package com.obnolio.luek.activity;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obnolio.luek.adapter.ImageListAdapter;
import com.obnolio.luek.adapter.SeparatedImageListAdapter;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.billing.v3.IabHelper;
import com.obnolio.luek.billing.v3.IabResult;
import com.obnolio.luek.billing.v3.Inventory;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.menu.ImageListItem;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.support.Appconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import luek.yins.updater.support.Config;
import luek.yins.updater.support.JsonReader;

import org.json.JSONException;

public class ImageListActivity extends MenuBaseActivity {

	private static final String TAG = "ImageListActivity";

	IabHelper iabHelper;
	/**
	 * Written only by the setup callback, so until setup reports success restoreBoughtItems shows
	 * the failure dialog.
	 */
	boolean iabAvailable = false;

	private ListView listView;
	int screenWidth;
	/**
	 * Holds the bitmaps this activity decodes itself; onDestroy recycles them along with the
	 * adapter's own.
	 */
	private ArrayList<Bitmap> bitmapArrayList;
	private ImageView figureHeaderImageView1;
	/**
	 * Kept from initializeHeader so initSeasonalTask can offset the figure by the header height.
	 */
	RelativeLayout.LayoutParams headerParams;
	Bitmap restoreButtonActiveBitmap;
	Bitmap restoreButtonPassiveBitmap;
	Bitmap autoUpdateButtonOffBitmap;
	Bitmap autoUpdateButtonOnBitmap;
	/**
	 * Mirrors the stored "transactionsRestored" setting and is set to true when a restore
	 * completes.
	 */
	private boolean inAppInventorySynchronized = false;
	LinkedHashMap<String, List<ImageListItem>> categories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(jsonInfo.getTitle());
		setContentView(R.layout.image_list);

		bitmapArrayList = new ArrayList<Bitmap>();

		listView = (ListView) findViewById(R.id.image_list_view);
		// initializeHeader later overrides this width with screenWidth.
		listView.getLayoutParams().width = displayWidth;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> menu, View view, int position, long id) {
				// The selection is recorded before the type check, so clicking a row whose item is
				// not an ImageListItem updates the index but opens nothing.
				if (menu.getAdapter() instanceof SeparatedImageListAdapter) {
					((SeparatedImageListAdapter) menu.getAdapter()).setSelectedIndex(position);
				} else if (menu.getAdapter() instanceof ImageListAdapter) {
					((ImageListAdapter) menu.getAdapter()).setSelectedIndex(position);
				}

				Object selectedObject = menu.getItemAtPosition(position);
				if (!(selectedObject instanceof ImageListItem)) {
					return;
				}

				ImageListItem selectedImageListItem = (ImageListItem) selectedObject;

				forwardToNextActivity(selectedImageListItem);

				// Finishing after forwarding keeps this list off the back stack.
				ImageListActivity.this.finish();

			}

		});

		iabHelper = new IabHelper(this);

		setupBilling();
		// A setting that was never stored reads as null and is treated as not synchronized.
		Boolean inAppInventoryStoredResult = helper.getBooleanSystemSetting("transactionsRestored");
		if (inAppInventoryStoredResult != null) {
			this.inAppInventorySynchronized = inAppInventoryStoredResult;
		} else {
			this.inAppInventorySynchronized = false;
		}

		// Header before list: populateList may call initSeasonalTask, which needs
		// figureHeaderImageView1 and headerParams set here.
		initializeBackground();

		initializeHeader();

		populateList();

	}

	@Override
	public void onDestroy() {
		recycleBitmaps();
		super.onDestroy();
	}

	private void recycleBitmaps() {

		// Each failure is logged and skipped, so one bad bitmap does not stop the rest from being
		// recycled.
		for (Bitmap bitmap : bitmapArrayList) {
			try {
				bitmap.recycle();
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter instanceof SeparatedImageListAdapter) {
			((SeparatedImageListAdapter) listAdapter).recycleBitmaps();
		} else if (listAdapter instanceof ImageListAdapter) {
			((ImageListAdapter) listAdapter).recycleBitmaps();
		}
	}

	private void initializeBackground() {

		// Asset paths are mapped to stored file names under Config.STORAGE_ROOT.
		String fileHash = helper.hashForLocalPath("graphics/common/HintergrundBlau.png");
		String bgFile = Config.STORAGE_ROOT + fileHash;
		ImageView backgroundImageView = (ImageView) this.findViewById(R.id.background_image_view);

		Bitmap bitmap = BitmapHelper.decodeBitmap(bgFile, displayWidth, displayHeight);
		backgroundImageView.setImageBitmap(bitmap);
		bitmapArrayList.add(bitmap);

	}

	private void initializeHeader() {
		// Width derived from height: a 1600 pixel display height gives 1000, so each figure is
		// decoded 400 wide.
		screenWidth = (int) (displayHeight * 0.625);
		String fileHash = helper.hashForLocalPath("graphics/common/Header.png");
		String headerFile = Config.STORAGE_ROOT + fileHash;
		ImageView headerImageView = (ImageView) this.findViewById(R.id.list_header_image_view);

		Bitmap headerBitmap = BitmapHelper.decodeBitmap(headerFile, displayWidth, 0);

		headerImageView.setImageBitmap(headerBitmap);
		bitmapArrayList.add(headerBitmap);

		headerParams = (RelativeLayout.LayoutParams) headerImageView.getLayoutParams();
		// Scales the header to display width, keeping its aspect: a 720x200 bitmap on a 1080 wide
		// display gets height 300 and bottom margin -90, so the next views overlap it by 30%.
		headerParams.height = (int) (headerBitmap.getHeight() * (displayWidth / (double) headerBitmap.getWidth()));
		headerParams.bottomMargin = (int) (-headerParams.height * 0.3);
		headerImageView.setLayoutParams(headerParams);

		figureHeaderImageView1 = (ImageView) this.findViewById(R.id.list_header_figure_image_view1);
		fileHash = helper.hashForLocalPath("graphics/common/FigurB.png");
		headerFile = Config.STORAGE_ROOT + fileHash;
		Bitmap figureBitmap1 = BitmapHelper.decodeBitmap(headerFile, (int) (screenWidth * 0.4), 0);
		figureHeaderImageView1.setImageBitmap(figureBitmap1);

		ImageView figureHeaderImageView2 = (ImageView) this.findViewById(R.id.list_header_figure_image_view2);
		fileHash = helper.hashForLocalPath("graphics/common/FigurA.png");
		headerFile = Config.STORAGE_ROOT + fileHash;
		Bitmap figureBitmap2 = BitmapHelper.decodeBitmap(headerFile, (int) (screenWidth * 0.4), 0);
		figureHeaderImageView2.setImageBitmap(figureBitmap2);

		bitmapArrayList.add(figureBitmap1);
		bitmapArrayList.add(figureBitmap2);

		LinearLayout childFigure = (LinearLayout) this.findViewById(R.id.childfigur);
		childFigure.getLayoutParams().width = screenWidth;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) childFigure.getLayoutParams();
		// The figures sit 20% of display height above the bottom, and the list starts halfway
		// down.
		layoutParams.bottomMargin = (int) (displayHeight * 0.2);

		listView.getLayoutParams().width = screenWidth;
		layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		layoutParams.topMargin = (int) (displayHeight * 0.5);

		
		// Both figures fade in together over 2.5 seconds.
		ObjectAnimator animator = ObjectAnimator.ofFloat(figureHeaderImageView1, "alpha", new float[] {0.0f, 1.0f});
		animator.setDuration(2500);
		animator.start();
		animator = ObjectAnimator.ofFloat(figureHeaderImageView2, "alpha", new float[] {0.0f, 1.0f});
		animator.setDuration(2500);
		animator.start();

	}

	private void populateList() {

		categories = getListCategories();

		// One category gets a plain adapter without sections; an empty map takes the else branch
		// and yields an empty sectioned adapter.
		if (categories.keySet().size() == 1) {
			listView.setAdapter(new ImageListAdapter(getApplicationContext(), R.layout.image_list_item, categories.get(categories
					.keySet().iterator().next())));
		} else {
			SeparatedImageListAdapter adapter = new SeparatedImageListAdapter(this);
			for (String category : categories.keySet()) {
				// The "Saisonal" category is not listed; only its first item is used, as the
				// clickable header figure.
				if (category.equals("Saisonal")) {
					initSeasonalTask(categories.get(category).get(0));
					continue;
				}
				adapter.addSection(category, new ImageListAdapter(getApplicationContext(), R.layout.image_list_item, categories.get(category)));
			}
			listView.setAdapter(adapter);
		}

	}

	private void initSeasonalTask(final ImageListItem item) {
		String headerFile = item.getIconPassive();
		// Replaces the figure decoded in initializeHeader; that earlier bitmap stays in
		// bitmapArrayList for recycling.
		Bitmap figureBitmap1 = BitmapHelper.decodeBitmap(headerFile, (int) (screenWidth * 0.5), 0);
		bitmapArrayList.add(figureBitmap1);
		figureHeaderImageView1.setImageBitmap(figureBitmap1);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) figureHeaderImageView1.getLayoutParams();
		// Pulls the figure up by 20% of the header height, e.g. -60 for a 300 pixel header.
		param.topMargin = (int) (-headerParams.height * 0.2);
		figureHeaderImageView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forwardToNextActivity(item);
				ImageListActivity.this.finish();
			}
		});
	}

	private LinkedHashMap<String, List<ImageListItem>> getListCategories() {
		// create an empty map
		LinkedHashMap<String, List<ImageListItem>> map = new LinkedHashMap<String, List<ImageListItem>>();
		// On a JSONException the empty map is returned, so the list shows nothing.
		try {
			map = parseListCategories(menuPath);
		} catch (JSONException e) {
			Log.wtf(TAG, e.getMessage(), e);
		}
		return map;
	}

	/**
	 * Parse categories from task directory names.
	 * 
	 * @param directory menu path below "tasks/"
	 * @return tasks grouped by category
	 * @throws JSONException
	 */
	private LinkedHashMap<String, List<ImageListItem>> parseListCategories(String directory) throws JSONException {
		LinkedHashMap<String, List<ImageListItem>> map = new LinkedHashMap<String, List<ImageListItem>>();
		// directory is appended without a separator, so it has to end with "/" for the paths below
		// to resolve.
		String tasksPath = "tasks/" + directory;
		JsonReader names = new JsonReader(helper.jsonForLocalPath(tasksPath));

		String[] result = names.getStringArray("d");
		// Sorting names makes item order alphabetical, and the LinkedHashMap keeps categories in
		// order of first appearance in that sorted list.
		Arrays.sort(result);

		for (String name : result) {
			Info informationForTask = new Info(Config.STORAGE_ROOT + helper.hashForLocalPath(tasksPath + name + "/info.json"));

			// check for validity
			if (informationForTask.getValidFrom() > 0 || informationForTask.getValidTill() < Long.MAX_VALUE) {
				long currentTime = System.currentTimeMillis() / 1000;
				// not in validity
				if (currentTime < informationForTask.getValidFrom() || currentTime > informationForTask.getValidTill()) {
					continue;
				}
			}

			// load error dialog if info.json is empty/cannot be found
			if (informationForTask.isEmpty()) {
				// Reports the menu path and task name, finishes the activity and returns the
				// partially filled map.
				ActivityHelper.fireErrorIntent(ImageListActivity.this, R.string.err_title, R.string.err_json,
						getClass().getName() + "\n" + directory + " -- " + name);

				this.finish();
				return map;
			}

			// add
			String categoryName = informationForTask.getCategory();
			if (!map.containsKey(categoryName)) {
				map.put(categoryName, new ArrayList<ImageListItem>());
			}
			// Categories are created on first use, so each key holds at least one item.
			map.get(categoryName).add(parseImageListItem(informationForTask, directory, name));
		}

		return map;
	}

	/**
	 * Parse image list item from task directory names.
	 * 
	 * @param informationForTask parsed info.json of the task
	 * @param directory menu path below "tasks/"
	 * @param name task directory name
	 * @return the list item for the task
	 */
	private ImageListItem parseImageListItem(Info informationForTask, String directory, String name) {
		String tasksPath = "tasks/" + directory;

		String iconFileName = "icon.png";
		String iconActiveFileName = "iconAktiv.png";
		String iconPassiveFileName = "iconPassiv.png";

		// All three icon files are resolved through the same hash mapping as other assets.
		String iconFile = Config.STORAGE_ROOT + helper.hashForLocalPath(tasksPath + name + "/" + iconFileName);
		String iconActiveFile = Config.STORAGE_ROOT + helper.hashForLocalPath(tasksPath + name + "/" + iconActiveFileName);
		String iconPassiveFile = Config.STORAGE_ROOT + helper.hashForLocalPath(tasksPath + name + "/" + iconPassiveFileName);

		// Path relative to "tasks/": directory "menu/" and name "a" give "menu/a/".
		String path = directory + name + "/";
		return new ImageListItem(iconFile, iconActiveFile, iconPassiveFile, path, informationForTask);
	}

	/* ### BILLING ### */
	public void setupBilling() {
		// Setup completes asynchronously; iabAvailable is false until the callback runs.
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				iabAvailable = result.isSuccess();
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.w(TAG, "Problem setting up IAB: " + result);
				} else {
					Log.d(TAG, "IAB setup completed.");
				}
			}
		});
	}

	/**
	 * Restore bought items from google play inventory. If the device may fake buy, only mark the transactions as
	 * restored.
	 */
	public void restoreBoughtItems() {

		if (!iabAvailable) {
			showIABRestoreFailureDialog();
			return;
		}

		Log.w(TAG, "billing supported, restoring transactions");

		// When canFakeBuy returns true for this device, the store is not queried and the
		// transactions are only marked restored.
		if (!Appconfig.canFakeBuy(getSomeDeviceId())) {
			iabHelper.queryInventoryAsync(inventoryListener);
		} else {
			helper.setSystemSetting("transactionsRestored", true);
			this.inAppInventorySynchronized = true;
			
		}

	}

	/**
	 * Forwards the inventory, or null on failure, to onInventoryAvailable.
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {

			if (result.isFailure()) {
				Log.w(TAG, "Failed to query inventory: " + result);
				onInventoryAvailable(null);
				return;
			} else {
				Log.d(TAG, "Query inventory was successful.");

				onInventoryAvailable(inv);

			}

			// Reached only after a successful query, because the failure branch returns early.
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	private void onInventoryAvailable(Inventory inv) {

		if (inv != null) {
			// Each owned SKU is stored as bought before the restore flag is written and the
			// success dialog shown.
			for (String sku : inv.getAllOwnedSkus()) {
				helper.setBought(sku, true);
				Log.w(TAG, "bought state changed: " + sku);
			}
			Log.w(TAG, "completed inventory request, setting all bought fake entry in db");
			helper.setSystemSetting("transactionsRestored", true);
			this.inAppInventorySynchronized = true;
			// inform user that all has been done
			showIABRestoreSuccessfulDialog();
		} else {
			Log.w(TAG, "inventory currently unavailable!");
		}
	}


	private void showIABRestoreFailureDialog() {
		// Not cancelable; the button closes the dialog and does nothing else.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		dialog.setCancelable(false);	
		dialog.setTitle(R.string.iab_restore_failure_title);
		dialog.setMessage(this.getString(R.string.iab_restore_failure));
		dialog.setPositiveButton(this.getString(R.string.forward), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();

	}

	private void showIABRestoreSuccessfulDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.iab_restore_successful_title);
		dialog.setMessage(this.getString(R.string.iab_restore_successful));
		dialog.setPositiveButton(this.getString(R.string.forward), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();

	}
}
