/*
 * Builds and shows a scrollable menu of task directories read from local storage, with image
 * headers and, in the school variant, a teacher login panel. onCreate sets up the layout and item
 * clicks; the first window focus with no menu loaded reads the directory's info.json, builds the
 * header and fills the list through parseListContent, getMenu, getMenuItems and
 * sortCategoryArrayList. getMenuItems filters each subdirectory by validity dates, groups and the
 * "Beispiele" category, picks an icon and groups items by category. The shared menuMode field
 * decides what a tap does: DEFAULT opens the item, ADMIN (entered after a matching password hash)
 * toggles its lock, and every mode change rebuilds the list.
 */
package com.obnolio.luek.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.luek.adapter.MenuItemAdapter;
import com.obnolio.luek.adapter.SeparatedListAdapter;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.menu.MenuItem;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import luek.yins.updater.support.Config;
import luek.yins.updater.support.JsonReader;

import org.json.JSONException;

public class ListMenuActivity extends MenuBaseActivity {

    private static final String TAG = "ListMenuActivity";

    /**
     * DEFAULT opens the tapped item; ADMIN toggles the item's lock and marks every listed item for
     * animation.
     */
    private enum MENU_MODE {DEFAULT, ADMIN}

    /**
     * Holds the list given to the last adapter built; a non-null value tells onWindowFocusChanged
     * that the menu is already loaded. With an empty menu map it stays null, so loading runs again
     * on the next focus change.
     */
    private List<MenuItem> menuItems;
    private ListView listView;

    private MENU_MODE menuMode;
    /**
     * Only records that closeKeyboardIfOpen should toggle the soft input; it is not read from the
     * real keyboard state.
     */
    private boolean isKeyboardVisible = false;

    private class MenuItemComparator implements Comparator<MenuItem> {

        @Override
        public int compare(MenuItem lhs, MenuItem rhs) {

            // if alphaSort defined -> sort alphabetically
            // else sort depending on file path (= default behaviour)
            final int result;
            // Both items need an alphaSort value for the alphabetical key; a mixed pair compares
            // by path, e.g. items with paths "b/" and "a/" and no alphaSort order as "a/" before
            // "b/".
            if (lhs.getAlphaSort() != null && rhs.getAlphaSort() != null) {
                result = (lhs.getAlphaSort().compareTo(rhs.getAlphaSort()));
            } else {
                result = lhs.getPath().compareTo(rhs.getPath());
            }

            return result;
        }
    }

    Bitmap autoUpdateButtonOnBitmap;
    Bitmap autoUpdateButtonOffBitmap;
    Bitmap restoreButtonActiveBitmap;
    Bitmap restoreButtonPassiveBitmap;
    /**
     * Info popup created in showPopup and dismissed by a tap on its image.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden at start even though the password field later requests focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.menu);
        menuMode = MENU_MODE.DEFAULT;

        setTitle(jsonInfo.getTitle());

        listView = (ListView) findViewById(R.id.menuList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                try {
                    MenuItem selectedItem = (MenuItem) parent.getItemAtPosition(position);
                    // In the school variant a locked item ignores the tap; otherwise the next
                    // activity opens and this one finishes, so going back does not return to this
                    // menu.
                    if (menuMode.equals(MENU_MODE.DEFAULT)) {
                        if (isSchulversion && helper.isLocked(selectedItem.getAndroidIdentifierList())) {
                            // do nothing, menu is locked
                        } else {
                            forwardToNextActivity(selectedItem);
                            finish();
                        }
                    } else {
                        // Admin mode reads and flips the lock of the first Android identifier
                        // only, while the default-mode check passes the whole identifier list.
                        boolean wasLocked = helper.isLocked(selectedItem.getAndroidIdentifierList().get(0));
                        helper.setLocked(selectedItem.getAndroidIdentifierList().get(0), !wasLocked);
                        if (wasLocked) {
                            selectedItem.setIcon(selectedItem.getBaseIcon());
                        } else {
                            selectedItem.setIcon(BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/icons/locked.png")));
                        }
                        // Rebuilding sets a new adapter, which resets scrolling; the next two
                        // lines restore the tapped row at the same pixel offset from the top.
                        parseListContent();
                        final int top = view == null ? 0 : view.getTop();
                        listView.setSelectionFromTop(position, top);
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The header code reads the layout's width and height, which are only known after the
        // first layout pass, so loading waits for window focus instead of running in onCreate.
        if (menuItems != null) {
            // menu already loaded, nothing to do here
            return;
        }

        final Info info = new Info(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath + "info.json"));
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.menu_layout);
        // A color of 0 keeps the background defined in the layout.
        if(info.getColor()!= 0) {
            rl.setBackgroundColor(info.getColor());
        }


        // The header runs first because it sets the list view's top margin.
        initializeHeader();
        parseListContent();

    }


    private void initializeHeader() {
        // When no local hash exists for background.png, a single header.png is used; otherwise a
        // layered header is built. The info popup appears only while neither notice flag is
        // stored, but the school variant adds the login menu either way.
        if (helper.hashForLocalPath("tasks/" + menuPath + "background.png") == null) {
            initializeSingleImageHeader();
        }else {
            initializeMultipleImageHeader();
            if(isSchulversion) {
                sharedPrefForInfoPopup = getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
                Boolean noticed1 = sharedPrefForInfoPopup.getBoolean("passwordNoticed", false);
                Boolean noticed2 = sharedPrefForInfoPopup.getBoolean("temporaryNoticed", false);
                if (!noticed1 && !noticed2) showPopup();
                initializeLoginMenu();
            }
        }
    }

    private void initializeSingleImageHeader() {
        // initialize all single image Header attributes


        RelativeLayout rl = (RelativeLayout) (findViewById(R.id.menu_layout));
        ImageView imageView = (ImageView) findViewById(R.id.header_background_image_view);
        Bitmap backgroundBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath + "header.png"));
        imageView.setImageBitmap(backgroundBitmap);

        if (backgroundBitmap != null) {
            final RelativeLayout.LayoutParams layoutParamsImageHeader = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The header is scaled to the layout width, e.g. a 540x200 image in a 1080 px layout
            // gives factor 2.0 and a 1080x400 header.
            double scaleFactor = (double) rl.getWidth() / (double) backgroundBitmap.getWidth();
            layoutParamsImageHeader.width = (int) (scaleFactor * backgroundBitmap.getWidth());
            layoutParamsImageHeader.height = (int) (scaleFactor * backgroundBitmap.getHeight());

            //title initialisieren
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(jsonInfo.getTitle());
            title.getLayoutParams().width = (int) (displayWidth * 0.8);
            title.getLayoutParams().height = (int) (displayHeight * 0.04);
            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
            // The title's top margin sits at 76% of the header height, e.g. 304 px for a 400 px
            // header.
            titleParams.setMargins((int) (displayWidth * 0.03), (int)(layoutParamsImageHeader.height*0.76), (int) (displayWidth * 0.2), 0);
            title.setPadding(0, 0, 0, (int) (-displayHeight * 0.01));


            //subTitle initialisieren
            TextView subTitle = (TextView) findViewById(R.id.subTitle);
            subTitle.setVisibility(View.VISIBLE);
            subTitle.getLayoutParams().height = (int) (displayHeight * 0.04);


            subTitle.setText(jsonInfo.getSubTitle());
            subTitle.setPadding((int) (displayWidth * 0.03), 0, (int) (displayWidth * 0.03), (int) (-displayHeight * 0.01));

            //anpassen der Listenabstands
            listView = (ListView) findViewById(R.id.menuList);
            final RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            // The list starts below the header and subtitle, e.g. 400 + 76 = 476 px with a 400 px
            // header on a 1920 px tall display.
            listViewParams.setMargins(0, layoutParamsImageHeader.height + subTitle.getLayoutParams().height, 0, 0);


        }
    }

    private void initializeMultipleImageHeader() {


        // initialize all RelativeLayout attributes
        RelativeLayout rl = (RelativeLayout) (findViewById(R.id.menu_layout));


        // initialize all background image view attributes
        ImageView imageViewBackground = (ImageView) findViewById(R.id.header_background_image_view);
        // The background image fills the layout width and 20% of its height; without it the
        // reference stays null and the list margin below is 0.
        Bitmap backgroundBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath + "background.png"));
        imageViewBackground.setImageBitmap(backgroundBitmap);

        RelativeLayout.LayoutParams layoutParamsImageBackground = null;
        if (backgroundBitmap != null) {
            layoutParamsImageBackground = (RelativeLayout.LayoutParams) imageViewBackground.getLayoutParams();
            layoutParamsImageBackground.height = (int) (rl.getHeight() * 0.2);
            layoutParamsImageBackground.width = rl.getWidth();
        }


        // initialize all child image view attributes
        ImageView imageViewChild = (ImageView) findViewById(R.id.child_image_view);
        Bitmap childBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath + "kind.png"));
        imageViewChild.setImageBitmap(childBitmap);

        if (childBitmap != null) {
            final RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) imageViewChild.getLayoutParams();
            // The child image height is 20% of the layout height and its width keeps the aspect
            // ratio, e.g. layout height 1600 and a 400x800 image give 320 px height, 160 px width
            // and a 32 px right margin.
            double scaleFactor = rl.getHeight() * 0.2 / (double) childBitmap.getHeight();
            childParams.height = (int) (rl.getHeight() * 0.2);
            childParams.width = (int) (scaleFactor * childBitmap.getWidth());
            childParams.setMargins(0, 0, childParams.width / 5, 0);
        }




        // initialize all title image view attributes
        ImageView imageViewTitle = (ImageView) findViewById(R.id.title_image_view);
        Bitmap titleBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath + "titel.png"));
        imageViewTitle.setImageBitmap(titleBitmap);

        if (titleBitmap != null) {
            final RelativeLayout.LayoutParams layoutParamsTitle = (RelativeLayout.LayoutParams) imageViewTitle.getLayoutParams();
            // The title image is 5% of the layout height, e.g. 80 px for 1600; a 500x100 image
            // then gets factor 0.8, width 400, and left and bottom margins of 26.
            double scaleFactor = (rl.getHeight() * 0.05) / (double) titleBitmap.getHeight();
            layoutParamsTitle.height = (int) (rl.getHeight() * 0.05);
            layoutParamsTitle.width = (int) (scaleFactor * titleBitmap.getWidth());
            layoutParamsTitle.setMargins(layoutParamsTitle.height / 3, 0, 0, layoutParamsTitle.height / 3);

        }



        // initialize all list view attributes
        listView = (ListView) findViewById(R.id.menuList);
        final RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();


        // the base offset for the list view margin should be the height of the background image view
        listViewParams.setMargins(0, layoutParamsImageBackground != null ? layoutParamsImageBackground.height : 0, 0, 0);

    }

    /**
     * One category gets a plain adapter without section headers; more categories get a
     * SeparatedListAdapter with one section each, in the map's insertion order. An empty map takes
     * the second branch and yields an adapter with no sections.
     */
    private void parseListContent() {
        LinkedHashMap<String, List<MenuItem>> menuItems = getMenu();

        // categories situation
        if (menuItems.keySet().size() == 1) {
            // a single category: plain item adapter
            String singleCategory = menuItems.keySet().iterator().next();
            this.menuItems = menuItems.get(singleCategory);
            MenuItemAdapter itemAdapter = new MenuItemAdapter(getApplicationContext(), R.layout.menu_item, this.menuItems);
            listView.setAdapter(itemAdapter);
        } else {
            // create our list and custom adapter
            SeparatedListAdapter adapter = new SeparatedListAdapter(getApplicationContext());
            for (String category : menuItems.keySet()) {
                // After the loop the field holds only the last category's list.
                this.menuItems = menuItems.get(category);
                MenuItemAdapter menuItemAdapter = new MenuItemAdapter(getApplicationContext(), R.layout.menu_item, this.menuItems);
                adapter.addSection(category, menuItemAdapter);
            }
            listView.setAdapter(adapter);
        }
    }

    /**
     * A JSONException is logged and an empty map is returned, so the list shows no items instead
     * of failing.
     */
    private LinkedHashMap<String, List<MenuItem>> getMenu() {
        LinkedHashMap<String, List<MenuItem>> menuItems = new LinkedHashMap<>();
        try {
            menuItems = getMenuItems(menuPath);
        } catch (JSONException e) {
            Log.wtf(TAG, e.getMessage(), e);

        }
        return menuItems;
    }

    /**
     * Returns the  menu items of the current directory.
     *
     * @return the menu items of the current directory.
     * @throws JSONException if the directory content cannot be read
     */
    private LinkedHashMap<String, List<MenuItem>> getMenuItems(String path) throws JSONException {

        LinkedHashMap<String, List<MenuItem>> menuItems = new LinkedHashMap<>();

        final String tasks = "tasks/" + path;

        // The directory listing's "d" array holds the subdirectory names.
        final JsonReader jReader = new JsonReader(helper.jsonForLocalPath(tasks));
        final String[] dirs = jReader.getStringArray("d");

        // Sorting fixes the order that the icon strip indices and the category insertion order
        // follow.
        Arrays.sort(dirs);

        Bitmap b = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath(tasks + "icons.png"));
        // icons.png is cut into one column with one tile per directory; bCounter is the tile index
        // of the current directory, so it also advances for skipped directories.
        Bitmap[] bitmaps = b != null ? BitmapHelper.cutAll(b, 1, dirs.length) : null;

        int bCounter = 0;
        for (String dir : dirs) {
            final String filePathPrefix = tasks + dir;
            final String iconFilePath = filePathPrefix + "/icon.png";

            final Info info = new Info(Config.STORAGE_ROOT + helper.hashForLocalPath(filePathPrefix + "/info.json"));

            String category = info.getCategory();

            // Check validity dates chosen task
            // skip task if outside validity interval
            if ((info.getValidFrom() > 0 || info.getValidTill() < Long.MAX_VALUE)
                    && (System.currentTimeMillis() / 1000 < info.getValidFrom()
                    || System.currentTimeMillis() / 1000 > info.getValidTill())) {
                bCounter++;
                continue;
            }

            // An empty info.json raises an error screen, finishes the activity and stops the loop;
            // items gathered so far are still sorted and returned.
            if (info.isEmpty()) {
                ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_json, getClass().getName() + "\n" + path + " -- " + dir);
                finish();
                break;
            }

            // Filters subelements by GroupList - so all shown items have to be in the current group or have not group attribute.
            List<String> currentGroups = info.getGroupList();
            // An item is shown when it has no groups or when any of its groups equals the app's
            // group string.
            boolean show = false;
            if (!currentGroups.isEmpty()) {
                for (int i = 0; i < currentGroups.size(); i++) {
                    if (currentGroups.get(i).equals(getString(R.string.group))) {
                        show = true;
                    }
                }
            }

            if (show || currentGroups.isEmpty()) {
                MenuItem item;
                // A tile from the shared strip is preferred; otherwise the directory's own
                // icon.png is loaded.
                if(bitmaps != null && bitmaps.length!= 0) {
                    item = new MenuItem(bitmaps == null ? null : bitmaps[bCounter], path + dir + "/", info);
                }else {
                    Bitmap localBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath(iconFilePath));
                    item = new MenuItem(localBitmap, path + dir + "/", info);
                }
                item.setAndroidIdentifierList(info.getAndroidIdentifierList());

                String key = path + dir + "/";
                // For items with columns the purchase key becomes the parent path, e.g. "a/b/"
                // trims to "a/b", whose last slash is at index 1, giving "a/".
                if (info.getColumns() > 0) {
                    String trimmedKey = key.replaceAll("/$", "");
                    key = key.substring(0, trimmedKey.lastIndexOf('/') + 1);
                }

                // Locked or not-bought icons are only applied when currentLevel is above 0. The
                // school variant checks the lock state; other builds check purchase by identifiers
                // or by key and use the new-package icon where set.
                if (isSchulversion) {
                    if (menuMode == MENU_MODE.ADMIN) {
                        item.setIsAnimate(true);
                    }
                    if (currentLevel > 0 && helper.isLocked(info.getAndroidIdentifierList())) {
                        // need to override the icon
                        item.setIcon(BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/icons/locked.png")));
                    }
                } else {
                    // check if item is bought
                    if (currentLevel > 0 && !helper.isBought(info.getAndroidIdentifierList(), false) && !helper.isBought(key, false)) {
                        // need to override the icon
                        item.setIcon(BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/icons/" + (info.isNewPackage() ? "newlocked.png" : "locked.png"))));
                        item.setSubTitle(getResources().getString(R.string.not_bough_sub_title));
                    }
                }

                // Filtert categories Beispiele raus
                if (!menuItems.containsKey(category) && ((isSchulversion && !category.equals("Beispiele")) || !isSchulversion)) {
                    menuItems.put(category, new ArrayList<MenuItem>());
                }
                if (!isSchulversion || !category.equals("Beispiele")) {
                    menuItems.get(category).add(item);
                }
            }
            // iterates the counter for the bitmap-array
            bCounter++;
        }
        // sort the ArrayList that has been compiled in the iterator
        for (String menuItemEntry : menuItems.keySet()) {
            menuItems.put(menuItemEntry, sortCategoryArrayList((ArrayList<MenuItem>) menuItems.get(menuItemEntry)));

        }

        return menuItems;
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    protected ArrayList<MenuItem> sortCategoryArrayList(ArrayList<MenuItem> menuItemList) {
        Collections.sort(menuItemList, new MenuItemComparator());
        return menuItemList;
    }


    private void initializeLoginMenu() {
        ImageView backbutton = (ImageView) findViewById(R.id.backbutton);
        // The back button is hidden while the login panel is in use.
        backbutton.setVisibility(View.INVISIBLE);


        //Hier findest das LoginMenu

        RelativeLayout loginRelativeLayout = (RelativeLayout) (findViewById(R.id.login_layout));

        final RelativeLayout.LayoutParams loginRelativeLayoutParam = (RelativeLayout.LayoutParams) loginRelativeLayout.getLayoutParams();
        loginRelativeLayout.setVisibility(View.VISIBLE);

        final ImageView loginView = (ImageView) findViewById(R.id.login_image_view);
        final Bitmap loginBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/menu/LehrerLogin.png"));
        loginView.setImageBitmap(loginBitmap);

        final RelativeLayout textlayout1 = (RelativeLayout) findViewById(R.id.textlayout1);
        final RelativeLayout textlayout2 = (RelativeLayout) findViewById(R.id.textlayout2);


        final TableLayout loginlayout = (TableLayout) findViewById(R.id.loginlayout);

        final Button lockbutton = (Button) findViewById(R.id.lock_button);

        // The login image is scaled to the display width; adjust is its scaled height, e.g. a
        // 200x1000 image on a 1080 px display gives 216. Without the image it is 0.
        final int adjust = loginBitmap == null ? 0 : (int) (loginBitmap.getHeight() * displayWidth / (double) loginBitmap.getWidth());

        // The lock button and text sit at 70% of the scaled image height, e.g. 216 gives 151.
        positioningLoginLayout((int) (adjust - 0.3 * adjust), displayWidth, lockbutton, textlayout1, textlayout2, loginlayout);

        // negative margin: the login layout starts mostly hidden above the screen
        final int Ytopmargin = (int) (-adjust + adjust * 0.29);


        // Listeners and the start position are only set when the login image loaded; otherwise the
        // panel is shown without them.
        if (loginBitmap != null) {
            final ViewGroup.LayoutParams layoutParamsLogin = loginView.getLayoutParams();
            layoutParamsLogin.width = displayWidth;
            layoutParamsLogin.height = adjust;
            loginView.setLayoutParams(layoutParamsLogin);

            //Button im Loginminu als klickbar definieren


            final EditText passwordEditText = (EditText) findViewById(R.id.passwordedittext);
            passwordEditText.setVisibility(View.VISIBLE);
            passwordEditText.requestFocus();

            ((Button) findViewById(R.id.submitbutton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View k) {

                    // The app holds only the SHA-256 of the teacher password, not the password.
                    if (sha256(passwordEditText.getText().toString()).equals(getString(R.string.pass))) {
                        // After a match the panel slides to 30% of its hidden margin, e.g. -153
                        // gives -45, so part of it stays visible. Admin mode is set, and the list
                        // is rebuilt so items animate. isKeyboardVisible is set true so
                        // closeKeyboardIfOpen then toggles the keyboard away.
                        animateSettingsMenu((int) (Ytopmargin * 0.3), 1000);
                        loginlayout.setVisibility(View.INVISIBLE);
                        menuMode = MENU_MODE.ADMIN;
                        parseListContent();
                        isKeyboardVisible = true;
                        textlayout1.setVisibility(View.INVISIBLE);
                        textlayout2.setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.login_image_view)).setImageBitmap(
                                BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper
                                        .hashForLocalPath("graphics/menu/LehrerLoginPfeil.png")));
                        closeKeyboardIfOpen();

                    } else {
                        passwordError();
                    }

                    // The field is cleared after both a match and a mismatch.
                    passwordEditText.setText("");

                }


            });

            lockbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View k) {
                    // Leaving admin mode restores DEFAULT and rebuilds the list; otherwise the
                    // password table is shown again for the next login.
                    toggleSettingsMenu(Ytopmargin);
                    //Der Menue Modus wird gewechselte entsprechend den Button anzupassen
                    if (menuMode == MENU_MODE.ADMIN) {
                        menuMode = MENU_MODE.DEFAULT;
                        parseListContent();
                        textlayout1.setVisibility(View.VISIBLE);
                        textlayout2.setVisibility(View.INVISIBLE);

                    } else {
                        loginlayout.setVisibility(View.VISIBLE);

                    }

                    loginView.setImageBitmap(loginBitmap);
                }
            });

            // The panel starts at the negative margin, mostly above the screen.
            loginRelativeLayoutParam.topMargin = Ytopmargin;
            loginRelativeLayout.setLayoutParams(loginRelativeLayoutParam);

        }
    }

    private static String sha256(String text) {
        try {
            // BigInteger with sign 1 reads the digest as positive, and %064x pads it to 64
            // lowercase hex digits, so a digest starting with zero bytes still gives the full
            // string.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void closeKeyboardIfOpen() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isKeyboardVisible) {
            // toggleSoftInput flips the keyboard, so it is only called while the flag says the
            // keyboard is shown.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            isKeyboardVisible = false;

        }
    }

    //Logincontroll Method
    //Reines Togglen zwischen on und off Method
    public void toggleSettingsMenu(int Ytopmargin) {

        final RelativeLayout loginRelativeLayout = (RelativeLayout) (findViewById(R.id.login_layout));
        final RelativeLayout.LayoutParams loginRelativeLayoutParam = (RelativeLayout.LayoutParams) loginRelativeLayout.getLayoutParams();
        // Ytopmargin is negative, e.g. -153 makes the threshold -91.8: a margin of -153 (hidden)
        // shows the panel at 0, while 0 or -45 (after login) hides it again.
        if (loginRelativeLayoutParam.topMargin < Ytopmargin * 0.6) {
            showSettingsMenu();
        } else {
            closeKeyboardIfOpen();
            hideSettingsMenu(true, Ytopmargin);

        }
    }

    //Passwortmenu verstecken
    private void hideSettingsMenu(boolean useAnimation, int Ytopmargin) {
        // Duration 0 moves the panel at once.
        animateSettingsMenu(Ytopmargin, useAnimation ? 500 : 0);
    }

    //Passwortmenue anzeigen
    private void showSettingsMenu() {
        animateSettingsMenu(0, 500);
    }

    //Animation des Settingsmenu
    private void animateSettingsMenu(int topMargin, int duration) {

        // slides the login layout by animating its top margin
        final View appSettingsParentLayout = ListMenuActivity.this.findViewById(R.id.login_layout);

        int appSettingsEndMargin = topMargin;

        final RelativeLayout.LayoutParams appSettingsParams = (RelativeLayout.LayoutParams) appSettingsParentLayout.getLayoutParams();
        // The animation starts from the current margin, so a slide started mid-way continues from
        // where the panel is; each frame requests a new layout.
        final ValueAnimator appSettingsAnimator = ValueAnimator.ofInt(appSettingsParams.topMargin, appSettingsEndMargin);

        appSettingsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                appSettingsParams.topMargin = (int) animation.getAnimatedValue();
                appSettingsParentLayout.requestLayout();

            }
        });
        appSettingsAnimator.setDuration(duration);
        appSettingsAnimator.start();

    }

    //Fehlernachicht wenn falsche Password
    private void passwordError() {

        // The toast uses a custom inflated layout instead of plain text.
        View layout = getLayoutInflater().inflate(R.layout.loginerror, (ViewGroup) findViewById(R.id.toast_root_view));

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();


    }

    private void positioningLoginLayout(int Ytopmargin, int displayWidth, Button lockbutton, RelativeLayout textlayout1, RelativeLayout textlayout2, TableLayout loginlayout) {

        //layplatzierung festlegen
        final RelativeLayout.LayoutParams textLayout1Params = (RelativeLayout.LayoutParams) textlayout1.getLayoutParams();
        final RelativeLayout.LayoutParams textLayout2Params = (RelativeLayout.LayoutParams) textlayout2.getLayoutParams();

        final RelativeLayout.LayoutParams lockButtonParams = (RelativeLayout.LayoutParams) lockbutton.getLayoutParams();

        // The lock button is a square with a side of 10% of the display height.
        lockButtonParams.height = (int) (displayHeight * 0.1);
        lockButtonParams.width = (int) (displayHeight * 0.1);
        lockButtonParams.setMargins((int) (displayWidth * 0.06), (int) (Ytopmargin), 0, 0);
        lockbutton.setLayoutParams(lockButtonParams);

        //Margin für linker und rechter Rand werden gleichmaeßig verteilt
        textLayout1Params.setMargins((int) (displayWidth * 0.03), (int) (Ytopmargin * 0.05), (int) (displayWidth * 0.03), 0);

        // The second text block's offset uses textlayout1's current bottom edge, scaled by 0.7.
        textLayout2Params.setMargins((int) (displayWidth * 0.03), (int) ((Ytopmargin - textlayout1.getBottom()) * 0.7), (int) (displayWidth * 0.03), 0);

        //Positionierungslogin hintereinander

        final RelativeLayout.LayoutParams loginLayoutParams = (RelativeLayout.LayoutParams) loginlayout.getLayoutParams();
        // The password table is placed below the first text block.
        loginLayoutParams.addRule(RelativeLayout.BELOW, R.id.textlayout1);

        loginLayoutParams.setMargins((int) (displayWidth * 0.03), (int) (Ytopmargin * 0.05), (int) (displayWidth * 0.03), 0);


    }


    private void showPopup() {
        final AlertDialog.Builder alertdialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        View view = View.inflate(this, R.layout.alertdialog, null);
        alertdialog.setIcon(R.drawable.i).setView(view);
        dialog = alertdialog.create();
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        ImageView imageview = (ImageView) dialog.findViewById(R.id.imgPopup);

        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously so the flag is stored before the dialog closes.
                sharedPrefForInfoPopup.edit().putBoolean("passwordNoticed", true).commit();
                dialog.dismiss() ;
            }
        });

    }

}
