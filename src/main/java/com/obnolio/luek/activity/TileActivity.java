/*
 * Base activity for tile puzzle screens: each time the window gains focus it loads sound names and
 * bitmaps on a background AsyncTask, and each time focus is lost it cancels that task, stops the
 * frame animations and recycles the bitmaps. Subclasses supply the base layout id, the tile
 * callbacks and the menu path. The correction workflow runs through the fireSolutionWorkflowPart
 * methods, each reporting its step number to onBeforeCorrectionWorkflowStep, and shows one overlay
 * at a time in checkView inside the base RelativeLayout. The overlay is a check button, a revise
 * button with a spinning animation, or a solved animation; the last two come with a small preview
 * grid of solution tiles. Parts 3 and 9 read the loaded bitmaps directly, so loading must have
 * finished before they run.
 */
package com.obnolio.luek.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.support.Appconfig;
import com.obnolio.luek.view.Flip3dAnimation;
import com.obnolio.luek.view.MoveableImageView;

import java.util.Random;

import luek.yins.updater.support.Config;
import luek.yins.updater.support.YF;

public abstract class TileActivity extends SoundPoolActivity
{
    /**
     * The preview grid's height is the base layout height divided by this; a 1600 px tall layout
     * gives a 200 px tall grid.
     */
    private static final int previewSolutionPatternFraction = 8;

    private static final String TAG = "TileActivity";

    protected ImageView backgroundView = null;

    protected Info jsonInfo = null;

    /**
     * Must be set by the subclass before focus is gained; values other than 9, 12, 16 and 20 fall
     * back to translation table 0 in the loader.
     */
    protected int tilesToDisplay = -1;

    protected int tilesCount = -1;

    protected ImageView rotateView = null;

    protected ImageView solvedFrontView = null;

    protected ImageView solvedFrameView = null;

    protected ImageView solvedBackView = null;

    /**
     * One bitmap per character of solutionTranslation, drawn in order into the preview grid.
     */
    protected Bitmap[] solutionTiles = null;

    /**
     * Frames of the revise animation: 14 when animated graphics are enabled, otherwise only the
     * last frame.
     */
    protected Bitmap[] rotationImages = null;

    protected Bitmap solvedFrameImage = null;

    protected Bitmap[] solvedFrontImages = null;

    protected Bitmap[] solvedBackImages = null;

    protected Bitmap checkArrow = null;

    protected String solutionTranslation = null;

    protected String solvedAudio = null;

    protected String errorAudio = null;

    protected String brr1Audio = null;

    protected String brr2Audio = null;

    protected String click1Audio = null;

    protected String click2Audio = null;

    protected String bloppAudio = null;

    /**
     * The one overlay the workflow currently shows; parts that build a new overlay remove the old
     * one first, and null means none is attached.
     */
    private View checkView = null;

    /**
     * When false, part 1 returns right after its step callback and shows no check button.
     */
    protected boolean solutionPossible = false;

    protected boolean solutionCorrect = false;

    /**
     * Fraction of the layout height added to every overlay's top margin; for example, 0.5 with a
     * 1600 px layout moves everything 800 px down, because all positions are computed inside a
     * half-height band.
     */
    protected float correctionTilesVerticalOffsetFraction = 0;

    /**
     * Loader started on each focus gain; kept so that focus loss can cancel it.
     */
    private SetupBitmapsTask setupBitmapsTask;

    protected Random random = new Random();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enter transition slides this screen in from the right; onPause uses the mirrored pair.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On focus gain, drop any overlay left over so the workflow starts fresh, then reload all
        // assets, because the last focus loss recycled them.
        if (hasFocus)
        {
            if (null != checkView && null!= checkView.getParent())
                ((RelativeLayout)checkView.getParent()).removeView(checkView);

            setupBitmapsTask = new SetupBitmapsTask();
            setupBitmapsTask.execute(0);
        }
        else {
            // On focus loss, cancel the loader first so it skips its remaining decode phases (it
            // checks isCancelled between them), then release each animation set.
            if (null != setupBitmapsTask)
                setupBitmapsTask.cancel(true);

            if (null != rotationImages)
            {
                // The animation is stopped and the view detached and cleared before its bitmaps
                // are recycled, because drawing a recycled bitmap throws.
                if (null != rotationImages[0] && null != rotateView && null != rotateView.getBackground() &&
                        rotateView.getBackground() instanceof AnimationDrawable)
                {
                    ((AnimationDrawable)rotateView.getBackground()).stop();
                    if (null != rotateView.getParent())
                        ((RelativeLayout)rotateView.getParent()).removeView(rotateView);

                    rotateView.setBackgroundDrawable(null);
                }

                for (int i=0; i < rotationImages.length; i++)
                {
                    if (null != rotationImages[i])
                        rotationImages[i].recycle();
                }
            }

            if (null != solvedBackImages)
            {
                // Same stop, detach, clear, then recycle order as for the rotation frames.
                if (null != solvedBackImages[0] && null != solvedBackView && null != solvedBackView.getBackground() &&
                        solvedBackView.getBackground() instanceof AnimationDrawable)
                {
                    ((AnimationDrawable)solvedBackView.getBackground()).stop();
                    if (null != solvedBackView.getParent())
                        ((RelativeLayout)solvedBackView.getParent()).removeView(solvedBackView);

                    solvedBackView.setBackgroundDrawable(null);
                }

                for (int i=0; i < solvedBackImages.length; i++)
                {
                    if (null != solvedBackImages[i])
                        solvedBackImages[i].recycle();
                }
            }

            if (null != solvedFrontImages)
            {
                // Same order again for the front animation frames.
                if (null != solvedFrontImages[0] && null != solvedFrontView && null != solvedFrontView.getBackground() &&
                        solvedFrontView.getBackground() instanceof AnimationDrawable)
                {
                    ((AnimationDrawable)solvedFrontView.getBackground()).stop();
                    if (null != solvedFrontView.getParent())
                        ((RelativeLayout)solvedFrontView.getParent()).removeView(solvedFrontView);

                    solvedFrontView.setBackgroundDrawable(null);
                }

                for (int i=0; i < solvedFrontImages.length; i++)
                {
                    if (null != solvedFrontImages[i])
                        solvedFrontImages[i].recycle();
                }
            }

            // The frame view is not animated, so it only needs detaching and clearing before its
            // bitmap is recycled.
            if (null != solvedFrameView && null!= solvedFrameView.getParent())
            {
                ((RelativeLayout)solvedFrameView.getParent()).removeView(solvedFrameView);
                solvedFrameView.setBackgroundDrawable(null);
            }

            if (null != solvedFrameImage)
                solvedFrameImage.recycle();
        }
    }

    public abstract void onTileTouched(MoveableImageView moveableView);

    public abstract void onTileDragged(MoveableImageView moveableView);

    public abstract Integer[] onTileDropped(MoveableImageView moveableView);

    /**
     * Called at the start of each workflow part with its number (1, 2, 3, 4, 5 or 9) before any
     * view work; part 4 first clears the overlay's listener.
     */
    protected abstract void onBeforeCorrectionWorkflowStep(int step);

    /**
     * Id of the layout that overlays and moveable tiles are added to; every lookup here casts it
     * to RelativeLayout.
     */
    protected abstract int getBaseLayOutId();

    public abstract void invalidateView();

    /**
     * Decodes everything off the UI thread and writes the results straight into the activity
     * fields; it has no onPostExecute, and nothing here waits for it to finish.
     */
    private class SetupBitmapsTask extends AsyncTask<Integer, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(Integer... params)
        {
            // Picks one of 14 solved sounds, numbered 1 to 14; number 0 in the same folder is the
            // error sound.
            int soundIndex = random.nextInt(14) + 1;
            solvedAudio = "sounds/patchanim/" + soundIndex;
            errorAudio = "sounds/patchanim/0";
            bloppAudio = "sounds/buttons/blopp";
            brr1Audio = "sounds/buttons/brr1";
            brr2Audio = "sounds/buttons/brr2";
            click1Audio = "sounds/buttons/click1";
            click2Audio = "sounds/buttons/click2";

            // Each cancel check between phases lets a focus loss stop the remaining decoding
            // early.
            if (isCancelled())  return 0;

            int gridSize = (new Double(Math.round(Math.sqrt(tilesToDisplay * 1.5)))).intValue();

            int translationIndex = 0;

            // pick the translation table matching the number of displayed tiles
            if (tilesToDisplay == 20)
                translationIndex = 4;
            else if (tilesToDisplay == 16)
                translationIndex = 3;
            else if (tilesToDisplay == 12)
                translationIndex = 2;
            else if (tilesToDisplay == 9)
                translationIndex = 1;

            // Picks a random string from the table that matches the tile count; each of its
            // characters names one solution tile image.
            solutionTranslation = Appconfig.solutionTranslations[translationIndex][random.nextInt(Appconfig.solutionTranslations[translationIndex].length)];

            // Every asset path goes through helper.hashForLocalPath and is prefixed with
            // Config.STORAGE_ROOT before decoding.
            checkArrow = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/icons/revise-arrow.png"));

            if (isCancelled())  return 0;

            // One bitmap per character of solutionTranslation, so every translation string must
            // have at least as many characters as there are tiles (16, or 20 for 20 tiles).
            solutionTiles = new Bitmap[solutionTranslation.length()];
            for (int i = 0; i < solutionTiles.length; i++) {
                solutionTiles[i] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
                        + helper.hashForLocalPath("graphics/solutiontiles/" + solutionTranslation.substring(i, i + 1) + ".png"));
            }

            if (isCancelled())  return 0;

            // With a positive subsample the full frame sequences are loaded; otherwise only the
            // final frame of each is loaded, so the animations show a still image.
            if (Appconfig.animateGraphicsSubSample > 0)
            {
                // All 14 revise frames are loaded, whatever the subsample.
                rotationImages = new Bitmap[14];
                for (int i = 0; i < 14; i++) {
                    rotationImages[i] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/patchanim/revise/" + (i + 1) + ".png"));
                }

                if (isCancelled())  return 0;

                // The back and front sets are each drawn at random from five folders,
                // independently of each other.
                int backIndex = random.nextInt(5) + 1;

                // With a subsample of 3 there are 3 slots; i takes the values 0, 3, 6 and 9, so
                // frames 1, 4 and 7 fill the slots and the guard skips the fourth pass, whose i2
                // of 3 is out of range.
                solvedBackImages = new Bitmap[(int) Math.floor(10 / Appconfig.animateGraphicsSubSample)];
                for (int i = 0, i2 = 0; i < 10; i += Appconfig.animateGraphicsSubSample, i2++) {
                    if (i2 < solvedBackImages.length)
                        solvedBackImages[i2] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/patchanim/back/" + backIndex + "/" + (i + 1) + ".png"));
                }

                if (isCancelled())  return 0;

                int frontIndex = random.nextInt(5) + 1;

                // With a subsample of 2 there are 10 slots, filled from frames 1, 3, 5 and so on
                // up to 19.
                solvedFrontImages = new Bitmap[(int) Math.floor(20 / Appconfig.animateGraphicsSubSample)];
                for (int i = 0, i2 = 0; i < 20; i += Appconfig.animateGraphicsSubSample, i2++) {
                    if (i2 < solvedFrontImages.length)
                        solvedFrontImages[i2] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/patchanim/front/" + frontIndex + "/" + (i + 1) + ".png"));
                }

                if (isCancelled())  return 0;
            }
            else
            {
                // The single frames loaded here (14, 10 and 20) are the last frame numbers of the
                // animated sequences.
                rotationImages = new Bitmap[1];
                rotationImages[0] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/patchanim/revise/14.png"));

                int backIndex = random.nextInt(5) + 1;

                solvedBackImages = new Bitmap[1];
                solvedBackImages[0] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/patchanim/back/" + backIndex + "/10.png"));

                int frontIndex = random.nextInt(5) + 1;

                solvedFrontImages = new Bitmap[1];
                solvedFrontImages[0] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/patchanim/front/" + frontIndex + "/20.png"));

                if (isCancelled())  return 0;
            }

            // The frame image is also picked at random from five.
            int frameIndex = random.nextInt(5) + 1;
            solvedFrameImage = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/patchanim/frame/" + frameIndex + ".png"));


            // Passes null, so only the runtime limit is read; the result is not used.
            YF.getHeapSize(null);

            return 0;
        }
    }

    /**
     * Builds the check overlay: a button centred in the upper half-height band, with an arrow
     * straddling its left edge, then flips the overlay in. Sizes come from the base view's current
     * width and height, so that view must already be laid out. A tap on the button leads to part
     * 2.
     */
    public void fireSolutionWorkflowPart1()
    {
        onBeforeCorrectionWorkflowStep(1);

        if (! solutionPossible)
            return;

        RelativeLayout mainView = (RelativeLayout) findViewById(getBaseLayOutId());
        int width = mainView.getWidth();
        int height = mainView.getHeight();

        checkView = new RelativeLayout(this);

        final Button button = new Button(this);
        button.setBackgroundResource(R.drawable.greenphatbutton);
        // Removes the default press elevation animator, which exists only from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            button.setStateListAnimator(null);
        }
        // For a 900x1600 layout with an offset of 0, the button is 720x324 at left 90 and top
        // (800-324)/2 = 238.
        RelativeLayout.LayoutParams lpB = new RelativeLayout.LayoutParams(Float.valueOf(width*0.80f).intValue(), Float.valueOf(width*0.36f).intValue());
        lpB.leftMargin = (width - lpB.width) / 2;
        lpB.topMargin = Math.round(correctionTilesVerticalOffsetFraction * height) + (height / 2 - lpB.height) / 2;
        button.setLayoutParams(lpB);
        button.setText(R.string.checkTask);
        button.setMaxLines(2);
        button.setTextSize(128);
        // The text starts at a large size, and adjustTextScale fits it to the full button width
        // and half the button height.
        adjustTextScale(button, 1f, lpB.width, lpB.height * 0.5f);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing the listener before going on makes later taps do nothing, so part 2
                // and its flip run once per overlay.
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ignore repeated clicks
                    }
                });

                fireSolutionWorkflowPart2();
                playSound(click1Audio, true);
            }
        });

        ImageView arrow = new ImageView(this);
        arrow.setBackgroundDrawable(new BitmapDrawable(getResources(), checkArrow));
        RelativeLayout.LayoutParams lpA = new RelativeLayout.LayoutParams(lpB.height * 3 / 5, lpB.height * 5 / 7);
        // Half the arrow hangs left of the button; with the example above the arrow is 194x231,
        // and max(0, 90-97) clamps its left margin to 0.
        lpA.leftMargin = Math.max(0, lpB.leftMargin - lpA.width / 2);
        lpA.topMargin = Math.round(correctionTilesVerticalOffsetFraction * height) + Math.max(0, (height / 2 - lpA.height) / 2);

        ((RelativeLayout) checkView).addView(button, lpB);
        ((RelativeLayout) checkView).addView(arrow, lpA);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainView.addView(checkView, lp);

        // The 90 and 0 values are reversed in part 2; the two coordinates are the horizontal
        // centre and the middle of the half-height band, shared by every flip in this class.
        Flip3dAnimation rotation = new Flip3dAnimation(90, 0, width / 2f, height * correctionTilesVerticalOffsetFraction + height / 4f, 0);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        checkView.startAnimation(rotation);
    }

    /**
     * Removes the check overlay without a step callback.
     */
    public void stopSolutionWorkflowPart1()
    {
        RelativeLayout mainView = (RelativeLayout) findViewById(getBaseLayOutId());
        mainView.removeView(checkView);
        checkView = null;
    }

    /**
     * Flips the check overlay out using part 1's angles in reverse; the overlay stays attached
     * until part 3, 5 or 9 removes it. Without an overlay only the step callback runs.
     */
    protected void fireSolutionWorkflowPart2()
    {
        onBeforeCorrectionWorkflowStep(2);

        if (null != checkView)
        {
            // Clears the overlay container's own listener; the button's listener was already
            // replaced on the tap.
            checkView.setOnClickListener(null);

            RelativeLayout mainView = (RelativeLayout) findViewById(getBaseLayOutId());
            int width = mainView.getWidth();
            int height = mainView.getHeight();

            Flip3dAnimation rotation = new Flip3dAnimation(0, 90, width / 2f, height * correctionTilesVerticalOffsetFraction + height / 4f, 0);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new AccelerateInterpolator());
            checkView.startAnimation(rotation);
        }
    }

    /**
     * Replaces the overlay with the revise screen: a button, the looping revise animation at its
     * left edge, and the preview grid in the band's bottom-right corner. It then flips in and
     * plays the error sound. A tap on the button leads to part 4.
     */
    protected void fireSolutionWorkflowPart3()
    {
        onBeforeCorrectionWorkflowStep(3);

        RelativeLayout mainView = (RelativeLayout) findViewById(getBaseLayOutId());
        mainView.removeView(checkView);
        checkView = null;

        checkView = new RelativeLayout(this);
        int width = mainView.getWidth();
        int height = mainView.getHeight();

        // Columns are round(sqrt(tiles*1.5)) and rows are ceil(tiles/columns): 16 tiles give 5x4,
        // 12 give 4x3, 9 give 4x3, and 20 give 5x4.
        int gridSize = (new Double(Math.round(Math.sqrt(tilesToDisplay * 1.5)))).intValue();
        int gridRows = new Double(Math.ceil((double) tilesToDisplay / gridSize)).intValue();

        // For a 900x1600 layout with 16 tiles, the grid is 200 tall and 200*5/4 = 250 wide, with
        // left 900-250-22 = 628 and top 800-200-20 = 580 before the offset.
        RelativeLayout.LayoutParams lpGrid = new RelativeLayout.LayoutParams((int)((height / (float) previewSolutionPatternFraction) * ((float) gridSize / gridRows)), height / previewSolutionPatternFraction);
        lpGrid.leftMargin = (width - lpGrid.width) - (width / 40);
        lpGrid.topMargin = Math.round(correctionTilesVerticalOffsetFraction * height) + ((height / 2 - lpGrid.height) - (height / 80));

        final Button button = new Button(this);
        button.setBackgroundResource(R.drawable.greenphatbutton);
        RelativeLayout.LayoutParams lpB = new RelativeLayout.LayoutParams(Float.valueOf(width*0.80f).intValue(), Float.valueOf(width*0.36f).intValue());
        lpB.leftMargin = (width - lpB.width) / 2;
        // Centres the button together with the grid's height in the band, clamped at the band's
        // top.
        lpB.topMargin = Math.round(correctionTilesVerticalOffsetFraction * height) + Math.max(0, (height / 2 - lpB.height - lpGrid.height) / 2);
        // A left padding of one ninth of the button width shifts the text right, and the fitting
        // box below is narrowed by the same amount.
        button.setPadding(lpB.width/9, button.getTop(), button.getRight(), button.getBottom());

        button.setLayoutParams(lpB);
        button.setText(R.string.reviseTask);
        button.setMaxLines(2);
        button.setTextSize(128);
        adjustTextScale(button, 1f, lpB.width - lpB.width/9, lpB.height * 0.5f);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            button.setStateListAnimator(null);
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ignore repeated clicks
                    }
                });

                fireSolutionWorkflowPart4();
                playSound(click2Audio, true);
            }
        });

        rotateView = new ImageView(this);
        AnimationDrawable rotationAnim = new AnimationDrawable();
        // Loops at 40 ms per frame, so 14 frames make one 560 ms turn; in the unanimated case the
        // single frame shows as a still image.
        rotationAnim.setOneShot(false);

        for(Bitmap bmp : rotationImages)
            rotationAnim.addFrame(new BitmapDrawable(getResources(), bmp), 40);

        rotateView.setBackground(rotationAnim);
        rotationAnim.start();

        // The square image is a quarter of the layout width, and half of it hangs left of the
        // button like the arrow in part 1.
        RelativeLayout.LayoutParams lpA = new RelativeLayout.LayoutParams(width / 4, width / 4);
        lpA.leftMargin = Math.max(0, lpB.leftMargin - lpA.width / 2);
        lpA.topMargin = Math.round(correctionTilesVerticalOffsetFraction * height) + Math.max(0, ((height / 2 - lpA.height) - lpGrid.height) / 2);

        ((RelativeLayout) checkView).addView(button, lpB);
        ((RelativeLayout) checkView).addView(rotateView, lpA);
        ((RelativeLayout) checkView).addView(buildPreviewGrid(width, height, gridSize, gridRows), lpGrid);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainView.addView(checkView, lp);

        // Unlike part 1, the last argument is 500 and the duration is 1000 ms.
        Flip3dAnimation rotation = new Flip3dAnimation(90, 0, width / 2f, height * correctionTilesVerticalOffsetFraction + height / 4f, 500);
        rotation.setDuration(1000);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        checkView.startAnimation(rotation);

        playMedia(errorAudio);
    }

    /**
     * Flips the revise overlay out; checkView must be non-null, so part 3 has to have built it.
     */
    protected void fireSolutionWorkflowPart4()
    {
        checkView.setOnClickListener(null);

        onBeforeCorrectionWorkflowStep(4);

        RelativeLayout mainView = (RelativeLayout) findViewById(getBaseLayOutId());
        int width = mainView.getWidth();
        int height = mainView.getHeight();


        Flip3dAnimation rotation = new Flip3dAnimation(0, 90, width / 2f, height * correctionTilesVerticalOffsetFraction + height / 4f, 0);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        checkView.startAnimation(rotation);
    }

    /**
     * Removes the current overlay after the step callback.
     */
    protected void fireSolutionWorkflowPart5()
    {
        onBeforeCorrectionWorkflowStep(5);

        RelativeLayout mainView = (RelativeLayout) findViewById(getBaseLayOutId());
        mainView.removeView(checkView);
        checkView = null;
    }

    /**
     * Replaces the overlay with the solved screen: back and front animations under a frame image,
     * plus the preview grid. It then flips in and plays the solved sound. A tap on the front
     * animation returns to the menu.
     */
    protected void fireSolutionWorkflowPart9()
    {
        onBeforeCorrectionWorkflowStep(9);

        RelativeLayout mainView = (RelativeLayout) findViewById(getBaseLayOutId());
        mainView.removeView(checkView);
        checkView = null;

        checkView = new RelativeLayout(this);
        int width = mainView.getWidth();
        int height = mainView.getHeight();

        int gridSize = (new Double(Math.round(Math.sqrt(tilesToDisplay * 1.5)))).intValue();
        int gridRows = new Double(Math.ceil((double) tilesToDisplay / gridSize)).intValue();

        RelativeLayout.LayoutParams lpGrid = new RelativeLayout.LayoutParams((int)((height / (float) previewSolutionPatternFraction) * ((float) gridSize / gridRows)), height / previewSolutionPatternFraction);
        lpGrid.leftMargin = (width - lpGrid.width) - (width / 40);
        lpGrid.topMargin = Math.round(correctionTilesVerticalOffsetFraction * height) + ((height / 2 - lpGrid.height) - (height / 80));

        solvedFrameView = new ImageView(this);
        solvedFrameView.setImageBitmap(solvedFrameImage);

        int frameWidth = width;
        // Keeps the frame image's aspect ratio at full layout width; a 600x400 image on a 900 px
        // wide layout gives a frame height of 600.
        int frameHeight = (int)(frameWidth * ((float)solvedFrameView.getDrawable().getIntrinsicHeight() / (float)solvedFrameView.getDrawable().getIntrinsicWidth()));
        RelativeLayout.LayoutParams lpA = new RelativeLayout.LayoutParams(frameWidth, frameHeight);
        lpA.leftMargin = 0;
        // Centres the frame together with the grid's height in the half-height band, clamped at
        // the band's top.
        lpA.topMargin = Math.round(correctionTilesVerticalOffsetFraction * height) + Math.max(0, (height / 2 - lpA.height - lpGrid.height) / 2);

        solvedBackView = new ImageView(this);
        AnimationDrawable animDrawableB = new AnimationDrawable();
        animDrawableB.setOneShot(false);

        // Frames here last 120 ms each, so a full 10-frame back loop takes 1.2 s and a full
        // 20-frame front loop takes 2.4 s.
        for(Bitmap bmp : solvedBackImages)
            animDrawableB.addFrame(new BitmapDrawable(getResources(), bmp), 120);

        solvedBackView.setBackgroundDrawable(animDrawableB);
        animDrawableB.start();

        solvedFrontView = new ImageView(this);
        AnimationDrawable animDrawableF = new AnimationDrawable();
        animDrawableF.setOneShot(false);

        for(Bitmap bmp : solvedFrontImages)
            animDrawableF.addFrame(new BitmapDrawable(getResources(), bmp), 120);

        solvedFrontView.setBackgroundDrawable(animDrawableF);
        animDrawableF.start();

        solvedFrontView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is swapped on the first tap, so a second tap cannot fire another
                // menu intent or call finish again.
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ignore repeated clicks
                    }

                });

                ActivityHelper.fireMenuIntent(getRelPath(), TileActivity.this, true, helper);
                finish();
            }
        });

        // back animation, front animation and frame are stacked on the same area
        ((RelativeLayout) checkView).addView(solvedBackView, lpA);
        ((RelativeLayout) checkView).addView(solvedFrontView, lpA);

        ((RelativeLayout) checkView).addView(solvedFrameView, lpA);
        ((RelativeLayout) checkView).addView(buildPreviewGrid(width, height, gridSize, gridRows), lpGrid);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainView.addView(checkView, lp);

        Flip3dAnimation rotation = new Flip3dAnimation(90, 0, width / 2f, height * correctionTilesVerticalOffsetFraction + height / 4f, 500);
        rotation.setDuration(1000);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        checkView.startAnimation(rotation);

        playMedia(solvedAudio);
    }

    /**
     * Relative path passed to ActivityHelper.fireMenuIntent on back press and after a solved tap.
     */
    protected abstract String getRelPath();

    /**
     * Fills the grid row by row with one solutionTiles bitmap per displayed tile, so solutionTiles
     * needs at least tilesToDisplay entries. Cells are squares with a side of height/8/rows; at
     * 1600 px with 4 rows that is 50 px, and 5 columns add up to the 250 px grid width.
     */
    protected GridLayout buildPreviewGrid (int width, int height, int gridSize, int gridRows)
    {
        GridLayout grid = new GridLayout(this);
        grid.setOrientation(GridLayout.HORIZONTAL);
        grid.setColumnCount(gridSize);
        grid.setRowCount(gridRows);

        grid.setOrientation(GridLayout.HORIZONTAL);
        grid.setColumnCount(gridSize);
        grid.setRowCount(gridRows);

        GridLayout.LayoutParams lp;
        for (int i = 0, r = 0, c = 0; i < tilesToDisplay; i++) {
            lp = new GridLayout.LayoutParams(GridLayout.spec(r), GridLayout.spec(c));
            lp.width = (int) (height / (float) previewSolutionPatternFraction / gridRows);
            lp.height = lp.width;

            ImageView pieceView = new ImageView(this);
            pieceView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            pieceView.setPadding(2, 2, 2, 2);
            pieceView.setLayoutParams(lp);

            pieceView.setImageBitmap(solutionTiles[i]);

            grid.addView(pieceView, lp);

            // After gridSize cells the column wraps to 0 and the next row starts.
            if (++c == gridSize) {
                c = 0;
                r++;
            }
        }
        return grid;
    }

    /**
     * Creates a square moveable tile of viewSize at the given margins in the base layout, passing
     * it the layout's current size, and returns it already attached. The layout must be measured,
     * or the size passed is zero.
     */
    protected MoveableImageView positionNewMoveableView(int leftOffset, int topOffset, int viewSize, boolean clickable)
    {
        RelativeLayout mainView = (RelativeLayout) findViewById(getBaseLayOutId());
        int width = mainView.getWidth();
        int height = mainView.getHeight();

        RelativeLayout.LayoutParams lp;

        MoveableImageView newView = new MoveableImageView(this,
                viewSize, leftOffset, topOffset, width, height, clickable);

        lp = new RelativeLayout.LayoutParams(viewSize, viewSize);
        lp.leftMargin = leftOffset;
        lp.topMargin = topOffset;
        mainView.addView(newView, lp);

        return newView;
    }

    @Override
    public void onBackPressed()
    {
        // Back returns to the menu for this screen's path before closing the activity.
        ActivityHelper.fireMenuIntent(getRelPath(), this, true, helper);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exit transition slides the next screen in from the left and this one out to the right.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
