/*
 * Shows the instruction page for one task, read from the task's info.json, then hands over to the
 * task screen chosen by the controller type. onCreate checks storage and the caller's extras,
 * loads Info, picks animations by caller, starts the audio and sets background and header. Any
 * failed check fires an error intent and finishes. onWindowFocusChanged runs after layout; it
 * fills the texts, sizes margins and fonts from the layout width and runs the per-type setup.
 * Bitmaps gathered in bitmapArrayList are recycled in onDestroy.
 */
package com.obnolio.luek.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.helper.FontHelper;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;

import java.util.ArrayList;
import java.util.Arrays;

import luek.yins.updater.support.Config;

/**
 * Activity for the Instruction screen.
 */
public class InstructionActivity extends SoundPoolActivity implements View.OnClickListener {
    
    /**
     * Simple class names of callers that get the horizontal slide animations, a return to the menu
     * on back, and a task start on the button. Any other caller, including a null one, gets the
     * top-right slide and a plain finish.
     */
    private static String[] activitiesToSlideInFrom =
            { "SearchMenuActivity", "ListMenuActivity", "DownloadShopActivity" };
    
    private Info info;
    private String path;
    /**
     * Value of the optional "caller" extra; it is null when the extra is absent.
     */
    private String caller;
    /**
     * Bitmaps to recycle in onDestroy: onCreate adds the background and header, and each focus
     * change adds the start button and footer.
     */
    private ArrayList<Bitmap> bitmapArrayList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created before any early return, so onDestroy can iterate it even when onCreate stops
        // with an error.
        bitmapArrayList = new ArrayList<Bitmap>();
        
        // check if External Storage is readable
        String extStorage = Environment.getExternalStorageState();
        // Checked only when the config reads from external storage. Both mounted and read-only
        // count as usable, because this screen only reads files.
        if ( Config.isUsingExternalStorage && !Environment.MEDIA_MOUNTED.equals(extStorage) &&
                                          !Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorage) ) {
            // show error
            ActivityHelper.fireErrorIntent(
                    InstructionActivity.this,
                    R.string.err_title,
                    R.string.err_sd,
                    this.getClass().getName() + "\n");
            // The return after finish keeps the rest of onCreate from loading files or views once
            // the error screen is requested; the later error branches do the same.
            finish();
            return;
        }
        // get parameters from calling Activity
        Bundle extras = getIntent().getExtras();
        // A missing bundle and a bundle without "path" give the same missing-parameter error;
        // "caller" is not required.
        if (extras == null) {
            // error - called without parameters
            ActivityHelper.fireErrorIntent(
                    InstructionActivity.this,
                    R.string.err_title,
                    R.string.err_callparammissing,
                    this.getClass().getName() + "\n");
            finish();
            return;
        } else {
            if (!extras.containsKey("path")) {
                // error - called without navigation parameter
                ActivityHelper.fireErrorIntent(
                        InstructionActivity.this,
                        R.string.err_title,
                        R.string.err_callparammissing,
                        this.getClass().getName() + "\n");
                finish();
                return;
            }
        }
        caller = extras.getString("caller");
        path = extras.getString("path");
        // read info.json
        info = new Info(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" +
                extras.getString("path") + "/info.json"));
        // An empty Info or a controller type of zero or less is reported as a JSON error, with the
        // path added to the message. Positive types that match no case below, such as 3, pass this
        // check but later get no setup and no task.
        if (info.isEmpty() || info.getControllerType() <=0) {
            // show error
            ActivityHelper.fireErrorIntent(
                    InstructionActivity.this,
                    R.string.err_title,
                    R.string.err_json,
                    this.getClass().getName() + "\n" + extras.getString("path"));
            finish();
            return;
        }

        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Listed callers slide in from the right; others slide in from the top right over a held
        // screen.
        if (Arrays.asList(activitiesToSlideInFrom).contains(caller)) {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else {
            overridePendingTransition(R.anim.slide_in_from_top_right, R.anim.hold);
        }
        
        setContentView(R.layout.instruction);
        playMedia("tasks/" + path + "audio");
        
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.instruction_layout);

        ImageView backgroundView = (ImageView) findViewById(R.id.background_image_view);
        // Each asset path is the relative name passed through helper.hashForLocalPath and appended
        // to Config.STORAGE_ROOT; all images below load the same way.
        Bitmap background = BitmapHelper.decodeBitmapWithReasonableOptions(
                Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/common/HintergrundBlau.png"));
        bitmapArrayList.add(background);
        backgroundView.setImageBitmap(background);
        
        shapeHeader(this, path, info, false, null);

        ImageView header = (ImageView) findViewById(R.id.header_image_view);
        Bitmap headerBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                helper.hashForLocalPath("graphics/controller/instruction/instruction_header.png"));
        header.setImageBitmap(headerBitmap);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // The top margin is 7% of the screen height: 1920 px gives (int) 134.4 = 134.
        layoutParams.topMargin = (int) ((double) displayHeight * 0.07);
        bitmapArrayList.add(headerBitmap);

        ImageButton startImageButton = (ImageButton) findViewById(R.id.start_image_button);
        startImageButton.setOnClickListener(this);
        setTitle(info.getTitle());
    }
    
    @Override
    protected void onPause() {
        // Mirrors the entry animations chosen in onCreate: listed callers slide out to the right,
        // others leave toward the top right.
        if (Arrays.asList(activitiesToSlideInFrom).contains(caller)) {
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } else {
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_top_right);
        }
        super.onPause();
    }
    
    /**
     * Any action bar item, whatever its id, acts like back. A listed caller gets the menu for path
     * reopened, and then this screen finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (Arrays.asList(activitiesToSlideInFrom).contains(caller)) {
            ActivityHelper.fireMenuIntent(path, this, true, helper);
        }
        finish();
        return true;
    }
    
    @Override
    public void onBackPressed() {
        if (Arrays.asList(activitiesToSlideInFrom).contains(caller)) {
            ActivityHelper.fireMenuIntent(path, this, true, helper);
        }
        finish();
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        // Only listed callers play the click sound and move on to a task. For any other caller, a
        // tap just closes the screen.
        if (Arrays.asList(activitiesToSlideInFrom).contains(caller)) {
            playSound("sounds/buttons/blopp", true);
            
            Intent intent = null;
            // Maps controller type 1 to MoveMeActivity, 2 to ChooseMeActivity, 4 to
            // LaufendesBandActivity and 5 to CountdownActivity. Other types leave intent null, so
            // nothing is started.
            switch (info.getControllerType()) {
                case 1 : intent = new Intent(InstructionActivity.this, MoveMeActivity.class); break;
                case 2 : intent = new Intent(InstructionActivity.this, ChooseMeActivity.class);
                                                                                              break;
                case 4 : intent = new Intent(InstructionActivity.this, LaufendesBandActivity.class);
                                                                                              break;
                case 5 : intent = new Intent(InstructionActivity.this, CountdownActivity.class);
                                                                                              break;
                default : break;
            }
            if (intent != null) {
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
        // finish runs in every case, so this screen does not stay under the task.
        finish();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // this is necessary because the width of the layout isn't available in onCreate
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, not just the first. Texts, margins, fonts and the per-type
        // setup are applied again each time, and two more bitmaps are decoded and added for
        // recycling.
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(info.getTitle());
        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(info.getSubTitle());
        TextView description = (TextView) findViewById(R.id.description);
        description.setText(info.getDescription());

        // Each text view gets left and right margins of one twentieth of the layout width, e.g. 54
        // px for a 1080 px layout. The casts require the three views to sit in a LinearLayout.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.instruction_layout);
        ((LinearLayout.LayoutParams) description.getLayoutParams()).leftMargin =
                layout.getWidth() / 20;
        ((LinearLayout.LayoutParams) subtitle.getLayoutParams()).leftMargin =
                layout.getWidth() / 20;
        ((LinearLayout.LayoutParams) title.getLayoutParams()).leftMargin = layout.getWidth() / 20;
        ((LinearLayout.LayoutParams) description.getLayoutParams()).rightMargin =
                layout.getWidth() / 20;
        ((LinearLayout.LayoutParams) subtitle.getLayoutParams()).rightMargin =
                layout.getWidth() / 20;
        ((LinearLayout.LayoutParams) title.getLayoutParams()).rightMargin = layout.getWidth() / 20;

        // All three texts start at one pixel size: the font base times FontHelper.getDownScale
        // with bounds 0.1 and 3.0. Only the title is then refit by adjustTextScale to 80% of the
        // layout width, e.g. 864 px of 1080.
        float scale = 1 * FontHelper.getDownScale(this, 0.1f, 3.0f) * FontHelper.getFontBase(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
        adjustTextScale(title, 1.0f, Double.valueOf(layout.getWidth()).floatValue() * 0.80f, 128);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
        description.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);

        // Uses the same type mapping as onClick. Type 4 reaches setupBand, which changes nothing,
        // and unknown types skip setup.
        switch (info.getControllerType()) {
            case 1 : setupMoveMe(); break;
            case 2 : setupChooseMe(); break;
            case 4 : setupBand(); break;
            case 5 : setupCountdown(); break;
            default : break;
        }

        ImageButton startImageButton = (ImageButton) findViewById(R.id.start_image_button);
        Bitmap bitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                helper.hashForLocalPath("graphics/controller/instruction/button_los_passiv.png"));
        startImageButton.setImageBitmap(bitmap);
        bitmapArrayList.add(bitmap);

        ImageView footerImageView = (ImageView) findViewById(R.id.footer_image_view);
        Bitmap footer = BitmapHelper.decodeBitmapWithReasonableOptions(
                Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/common/Footer.png"));
        footerImageView.setImageBitmap(footer);
        bitmapArrayList.add(footer);
        if (footer != null) {
            ViewGroup.LayoutParams layoutParams = footerImageView.getLayoutParams();
            // Keeps the footer's aspect ratio at full layout width: a 1080x200 image on a 720 px
            // layout gets 200 * (720/1080) = 133 px. This is skipped when decoding returned null.
            layoutParams.height = (int) ((double) footer.getHeight() * ((double) layout.getWidth() / (double) footer.getWidth()));
            footerImageView.setLayoutParams(layoutParams);
        }
    }
    
    @Override
    public void onDestroy() {
        // Entries are null when decoding failed, so each one is checked before recycle.
        super.onDestroy();
        // Things to be destroyed
        for(Bitmap bmp : bitmapArrayList)
            if (bmp != null)
                bmp.recycle();
    }
    
    /**
     * Method to process the data coming from the right information in info.json to show the
     * Move&Remember recall task
     */
    private void setupMoveMe() {
        // aufgabe.png is decoded and cut twice with the column count from info. The arguments
        // differ only in the last one: 0 for the drag tile and 1 for the drop tile.
        Bitmap aufgabe = BitmapHelper.cutBitmap(
                BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                helper.hashForLocalPath("tasks/" + path + "aufgabe.png")),
                info.getColumns(),
                2,
                1,
                0);
        ImageView dragTile = (ImageView) findViewById(R.id.dragTile);
        dragTile.setImageBitmap(aufgabe);
        
        aufgabe = BitmapHelper.cutBitmap(
                BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                        helper.hashForLocalPath("tasks/" + path + "aufgabe.png")),
                info.getColumns(),
                2,
                1,
                1);
        ImageView dropTile = (ImageView) findViewById(R.id.dropTile);
        dropTile.setImageBitmap(aufgabe);

        ImageView arrowView = (ImageView) findViewById(R.id.arrow);
        aufgabe = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                        helper.hashForLocalPath("graphics/controller/instruction/arrow.png"));
        arrowView.setImageBitmap(aufgabe);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Tiles are square at screen width / 4.25. With 1080 px and density 3, this gives tileSize
        // 254 and dragTileLeft 60 px, which is 20 dp.
        int tileSize = (int) (metrics.widthPixels / 4.25);
        int dragTileLeft = (int) (20 * metrics.density);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dragTile.getLayoutParams();
        layoutParams.height = tileSize;
        layoutParams.width = tileSize;
        layoutParams.setMargins(dragTileLeft , 0, 0 , 0);
        dragTile.setLayoutParams(layoutParams);

        // The arrow starts 0.88 tile widths after the drag tile's left edge, so it overlaps that
        // tile: 60 + (int) 223.52 = 283, while the tile ends at 314.
        int arrowLeft = dragTileLeft + (int) (0.88d * (double) tileSize);
        layoutParams = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
        layoutParams.height = tileSize;
        layoutParams.width = tileSize;
        layoutParams.setMargins(arrowLeft, 0, 0 , 0);
        arrowView.setLayoutParams(layoutParams);

        // The drop tile starts 0.78 tile widths after the arrow: 283 + (int) 198.12 = 481.
        int dropTileLeft = arrowLeft + (int)  ((double)tileSize * 0.78d);
        layoutParams = (RelativeLayout.LayoutParams) dropTile.getLayoutParams();
        layoutParams.height = tileSize;
        layoutParams.width = tileSize;
        layoutParams.setMargins(dropTileLeft , 0, 0 , 0);
        dropTile.setLayoutParams(layoutParams);
    }
    
    /**
     * Used by the ChooseMe and Countdown types. It hides the tile row that MoveMe fills and shows
     * the girl image instead.
     */
    private void setupGirlImageView() {

        RelativeLayout tileLayout = (RelativeLayout) findViewById(R.id.tile_layout);
        tileLayout.setVisibility(View.INVISIBLE);

        String girlFilePath = Config.STORAGE_ROOT +
                helper.hashForLocalPath("graphics/controller/instruction/girl.png");

        ImageView girl = (ImageView) findViewById(R.id.girl);
        Bitmap girlBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(girlFilePath);
        girl.setImageBitmap(girlBitmap);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.instruction_layout);

        ViewGroup.LayoutParams layoutParams = girl.getLayoutParams();
        // Sized from the screen, not the layout: height 38% of displayHeight and width 60% of
        // displayWidth, e.g. 729 by 648 px on a 1920x1080 screen.
        layoutParams.height = (int) ((double) displayHeight * 0.38d);
        layoutParams.width = (int) ((double) displayWidth * 0.6d);
        girl.setLayoutParams(layoutParams);

    }

    private void setupChooseMe() {
        setupGirlImageView();
    }
    
    private void setupCountdown() {
        setupGirlImageView();
    }
    
    /**
     * Type 4 adds no extra instruction content, so every view stays as the layout defines it.
     */
    private void setupBand() {
    }
    
}
