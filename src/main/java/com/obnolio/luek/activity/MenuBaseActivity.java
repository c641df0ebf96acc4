package com.obnolio.luek.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.menu.MenuItem;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.support.Appconfig;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.model.PathEntry;
import luek.yins.updater.service.Updatable;
import luek.yins.updater.service.Updater;
import luek.yins.updater.service.UpdaterService;
import luek.yins.updater.support.Config;

/**
 * 
 * Base activity for the menu screens. It checks the call parameters, loads the
 * info json of the given path and forwards either to the shop or to the
 * activity for the next menu level.
 * 
 */
public class MenuBaseActivity extends BaseActivity implements Updatable {

	/**
	 * The current level of folder in the catalog
	 */
	protected int currentLevel = 0;

	/**
	 * The episode json
	 */
	protected Info jsonInfo = null;

	/**
	 * The path to the episode for this activity
	 */
	protected String menuPath;

	/**
	 * The reference to the updater service (not the binder!)
	 */
	private Updater updaterService;

	/**
	 * The custom service connection for the updater service
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			/*
			 * Pass the binder to the updater together with the base url we
			 * want to look at.
			 */
			updaterService.onBoundService(binder, Appconfig.getBaseUrl());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			/*
			 * Simply drop the reference to the service here; the updater stays for
			 * a reconnect and for onDestroy.
			 */
			updaterService.stopService(0);
			updaterService.stopService(1);
		}
	};

	/**
	 * Captures the back button pressed event and fires the menu intent for the
	 * current path in 'back' direction
	 */
	public void onBackPressed() {
		// Announces the parent menu path in 'back' direction before this screen closes, so the
		// previous level is rebuilt with the left-in animation instead of relying on the back
		// stack.
		ActivityHelper.fireMenuIntent(menuPath, this, true, helper,
				this.isSchulversion);

		super.finish();

		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);

		// A long press on the menu key is consumed here, but only after the superclass has already
		// seen the key event.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.helper = new ContextHelper(this);

		// Created before any extras check, so every early finish below still leaves a non-null
		// updater for onDestroy to stop and unbind.
		this.updaterService = new UpdaterService(this, this.serviceConnection,
				this.helper);

		Bundle extras = getIntent().getExtras();

		// sanity/error checks
		if (extras == null) {

			ActivityHelper
					.fireErrorIntent(this, R.string.err_title,
							R.string.err_callparammissing, this.getClass()
									.getName() + "\n");
			super.finish();
			return;
		}

		if (!extras.containsKey("path")) {
			ActivityHelper
					.fireErrorIntent(this, R.string.err_title,
							R.string.err_callparammissing, this.getClass()
									.getName() + "\n");
			super.finish();
			return;
		}

		// check sd card state
		if (!this.sdReady) {

			ActivityHelper.fireErrorIntent(this, R.string.err_title,
					R.string.err_sd, this.getClass().getName() + "\n");
			super.finish();
			return;
		}

		// The info.json path is built from the raw "path" extra before menuPath is set; an empty
		// info makes the screen finish with the path in the error text.
		this.jsonInfo = new Info(Config.STORAGE_ROOT
				+ this.helper.hashForLocalPath("tasks/"
						+ extras.getString("path") + "/info.json"));

		// CHECK the title json
		if (this.jsonInfo.isEmpty()) {
			ActivityHelper.fireErrorIntent(this, R.string.err_title,
					R.string.err_json, this.getClass().getName() + "\n"
							+ extras.getString("path"));
			super.finish();
			return;
		}

		this.menuPath = extras.getString("path");

		// how many slashes are there ?
		this.currentLevel = this.menuPath.replaceAll("[^//]", "").length();

		// "fromBack" defaults to false, so a plain forward call slides the new screen in from the
		// right.
		if (extras.getBoolean("fromBack", false)) {
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		// hide the system bar ..
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Something that the child class MAY have implemented that can get called
	 * when the new updater binder is provided. This may potentially mean lots
	 * of refreshes, so use it with care.
	 */
	protected void onBoundService() {
		return;
	}

	@Override
	public void onDestroy() {
		/*
		 * We want to stop it in onDestroy, over our general helper definitions.
		 */
		this.updaterService.stopService(0);
		this.updaterService.stopService(1);
		this.unbindService(this.serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		super.onPause();
	}

	protected void forwardToNextActivity(MenuItem item) {
		if (item == null) {
			return;
		}

		forwardToNextActivity(item.getPath(), item.getControllerType());
	}

	protected void forwardToNextActivity(String nextPath, Integer controllerType) {

		// Without the download service no navigation happens at all, and this screen stays open
		// because finish is skipped.
		if(!this.updaterService.hasHashDownloadService()){
			// nothing to do without the download service.
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("caller", this.getClass().getSimpleName());

		// remove the trailing slash ** IF **
		String tmpShoppath = nextPath;

		// replace the trailing slash
		if ((controllerType == -1) || (controllerType == 3)) {
			// this is it.
		} else {
			// For example "a/b/c/" becomes "a/b/" and "a/b/c" also becomes "a/b/", because a
			// trailing slash is removed before searching for the last one.
			tmpShoppath = nextPath.substring(0,
					nextPath.replaceAll("/$", "").lastIndexOf('/') + 1);
		}

		// create a path entry object for the file system check
		PathEntry entry = new PathEntry(this.helper.hashForLocalPath("tasks/"
				+ nextPath), this.helper.sanitizePathEntryPath("tasks/"
				+ nextPath), PathEntry.PathEntryType.DIRINDEX,
				PathEntry.PathEntryRecurseType.DIRINDEX_AND_SUBFILES, 2);

		// Item is NOT in schulversion, below the top level
		// AND there is no SKU found in the given path ...
		// or the next folder is not sane: go to the shop
		if ((!this.isSchulversion)
				&& (this.currentLevel > 0)
				&& (!this.helper.isBought(
						this.helper.getSKUListForPath(tmpShoppath), false))
				&& (!this.helper.isBought(tmpShoppath, false))
				|| (!this.updaterService.isNextFolderSane(entry))) {
			bundle.putString("path", tmpShoppath);

			Intent intent = new Intent(this, DownloadShopActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			bundle.putString("path", nextPath);
			Intent intent = null;

			// Type 4 is checked first, then 6; any other positive type except 3 opens the
			// instruction screen, and 0, negatives and 3 fall through to the menu controller for
			// the path.
			if (controllerType == 4) {
				intent = new Intent(this, LaufendesBandActivity.class);
			}
			else if (controllerType == 6) {
				intent = new Intent(this, VocabularyActivity.class);
			} else if ((controllerType > 0) && (controllerType != 3)) {
				intent = new Intent(this, InstructionActivity.class);
			} else {
				Class<?> menuControllerClass = ActivityHelper
						.getMenuControllerClass(nextPath, this.helper);
				intent = new Intent(this, menuControllerClass);
			}

			intent.putExtras(bundle);
			startActivity(intent);
		}

		// The current menu screen always finishes after forwarding, whether to the shop or to the
		// next activity.
		super.finish();
	}

	@Override
	public void cleanupOldContent() {
		// NOP
	}

	@Override
	public boolean forwardIfExpired() {
		// NOP
		return false;
	}

	@Override
	public void forwardToNextActivityIfPossible() {
		// NOP
	}

	/**
	 * Since we don't take part in an in app purchase, this method will always
	 * return false here
	 */
	public Boolean isInAppInventoryRestored() {
		return false;
	}

	/**
	 * Just increase the visibility of the method
	 */
	public View findViewById(int id) {
		return super.findViewById(id);
	}
}
