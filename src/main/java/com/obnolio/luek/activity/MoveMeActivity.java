package com.obnolio.luek.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.view.MoveableImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import luek.yins.updater.support.Config;

public class MoveMeActivity extends TileActivity {

    /**
     * All three percent constants are applied to integer-divided layout sizes, so the result steps
     * in whole pixels of the one-percent unit.
     */
    private static final float minBorderPercent = 1.2f;
    private static final float spacerQaPercent = 2.5f;
    /**
     * A drop counts as hitting a slot when both offsets are under 40% of the slot's width and
     * height.
     */
    private static final double tileDropDistanceFactor = 0.4;
    private static final String TAG = "MoveMeActivity";

    // tile map keys: 0 = question view, 1 = answer view, 2 = dropped view, 3 = solution view
    private HashMap<Integer,HashMap<Integer, Object>> tileMap;
    private Bitmap soundButton = null;
    private Bitmap soundButtonActive = null;

    private ArrayList shuffledQ = null;
    private ArrayList shuffledA = null;
    private boolean[] solutionReviseMap = null;

    private String relPath = null;

    private Bitmap[] questionTiles = null;
    private Bitmap[] answerTiles = null;

    RelativeLayout moveMelayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!this.sdReady) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_sd, this.getClass().getName() + "\n");
            super.finish();
            return;
        }

        Bundle extras = getIntent().getExtras();

        // sanity/error checks
        if (extras == null) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_callparammissing,
                    this.getClass().getName() + "\n");
            super.finish();
            return;
        }

        if (!extras.containsKey("path")) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_callparammissing,
                    this.getClass().getName() + "\n");
            super.finish();
            return;
        }

        this.relPath = extras.getString("path");

        this.jsonInfo = new Info(Config.STORAGE_ROOT
                + this.helper.hashForLocalPath("tasks/" + extras.getString("path") + "/info.json"));

        // This screen accepts only controller type 1; any other type is treated as inconsistent
        // call parameters.
        if (this.jsonInfo.isEmpty() || (this.jsonInfo.getControllerType() != 1)) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_callparaminconsistent,
                    this.getClass().getName() + "\n");
            super.finish();
            return;
        }

        this.setTitle(this.jsonInfo.getTitle());

        try {
            this.tilesToDisplay = this.jsonInfo.getTilesToDisplay();

            // Zero or a read failure both fall back to 6 tiles; zero to fewer if the image has
            // fewer columns.
            if (this.tilesToDisplay == 0) {
                this.tilesToDisplay = Math.min(6, this.jsonInfo.getColumns());
            }
        } catch (Exception e) {
            this.tilesToDisplay = 6;
        }

        this.tilesCount = this.jsonInfo.getColumns();

        // helper array shuffeling
        this.shuffledQ = new ArrayList();
        this.shuffledA = new ArrayList();

        for (int i = 0; i < this.tilesCount; i++) {
            this.shuffledQ.add(i);
        }

        if (this.jsonInfo.shuffleQuestions()) {
            Collections.shuffle(this.shuffledQ);
        }

        // Only the first tilesToDisplay entries of the question order become answers, so
        // tilesCount must be at least tilesToDisplay or get() throws.
        for (int i = 0; i < this.tilesToDisplay; i++) {
            this.shuffledA.add(this.shuffledQ.get(i));
        }

        if (this.jsonInfo.shuffleAnswers()) {
            Collections.shuffle(this.shuffledA);
        } else {
            // Without answer shuffling the chosen subset is sorted back into ascending column
            // order.
            Collections.sort(this.shuffledA);
        }
        
        setContentView(R.layout.moveme);
        super.shapeHeader(this, this.relPath, this.jsonInfo, true, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Layout is built on every focus gain; the views of an earlier build are removed first, so
        // each regain starts a fresh board instead of stacking one on top of the existing one.
        if (hasFocus) {
            // create this view HERE, otherwise we can't know the size of the parent layout.
            this.backgroundView = new ImageView(this);

            this.moveMelayout = (RelativeLayout) findViewById(R.id.moveMelayout);
            this.moveMelayout.removeAllViews();

            // set the layout parameters
            RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(this.moveMelayout.getWidth(),
                    this.moveMelayout.getHeight());

            // we always need this in the center ..
            backgroundLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Bitmap backgroundBg = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
                    + this.helper.hashForLocalPath("graphics/backgrounds/moveme.png"));
            this.backgroundView.setImageBitmap(backgroundBg);
            this.backgroundView.setLayoutParams(backgroundLayoutParams);

            // add the view itself ..
            this.moveMelayout.addView(this.backgroundView, backgroundLayoutParams);

            this.questionTiles = new Bitmap[this.tilesToDisplay];
            this.answerTiles = new Bitmap[this.tilesToDisplay];

            // The image is cut into tilesCount columns and 2 rows: row 0 holds the questions, row
            // 1 the answers; the file is decoded separately for each row.
            Bitmap[] tmpQuestions = BitmapHelper.cutRow(
                    BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
                            + this.helper.hashForLocalPath("tasks/" + this.relPath + "aufgabe.png")),
                    this.tilesCount, 2, 0);
            Bitmap[] tmpAnswers = BitmapHelper.cutRow(
                    BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
                            + this.helper.hashForLocalPath("tasks/" + this.relPath + "aufgabe.png")),
                    this.tilesCount, 2, 1);

            for (int i = 0; i < tilesToDisplay; i++) {
                this.questionTiles[i] = tmpQuestions[(Integer) this.shuffledQ.get(i)];
                this.answerTiles[i] = tmpAnswers[(Integer) this.shuffledA.get(i)];
            }

            this.soundButtonActive = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
                    + this.helper.hashForLocalPath("graphics/icons/sound-button-active.png"));
            this.soundButton = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
                    + this.helper.hashForLocalPath("graphics/icons/sound-button.png"));
            
            this.setupTiles();   
            this.invalidateView();
        } else {
            
            // On focus loss the tile bitmaps are recycled one second later, after the moveable
            // views are switched to the dummy background so they no longer draw them. If the focus
            // is back by then, the new board's tiles are kept.
            new Handler().postDelayed( new Runnable () {
                public void run() {
                    if (hasWindowFocus()) return;

                    RelativeLayout tmpLayout = (RelativeLayout) findViewById(R.id.moveMelayout);

                    // set the background to be the dummytile. We are simply going to do so, understanding that garbage collection
                    // needs its time ..
                    for (Integer i = 0; i < tmpLayout.getChildCount(); i++) {
                        View tmpChild = tmpLayout.getChildAt(i);
                        
                        if (tmpChild instanceof MoveableImageView) {
                            tmpChild.setBackgroundResource(R.drawable.dummytile);
                        }
                    }
                    
                    for (int i = 0; i < tilesToDisplay; i++) {
                        if (questionTiles[i] != null) {
                            questionTiles[i].recycle();
                        }
                        
                        if (answerTiles[i] != null) {
                            answerTiles[i].recycle();
                        }
                    }
                }
            }, 1000L);
        }
    }

    private void setupTiles() {
        this.tileMap = new HashMap<Integer, HashMap<Integer, Object>>();

        // any of width/height is the outer bound
        int layoutWidth = this.moveMelayout.getWidth();
        int layoutHeight = this.moveMelayout.getHeight();

        // 2.5% of height is the spacer between questions and answers
        int minSpacerWidthBetweenQA = Float.valueOf(layoutHeight / 100 * spacerQaPercent).intValue();

        // how much border around the actual width
        int borderWidth = Float.valueOf((layoutHeight + layoutWidth) / 200 * minBorderPercent).intValue();

        // try to calculate how many columns to fit in
        int columns = Double.valueOf(Math.round(Math.sqrt(this.tilesToDisplay * 1.5))).intValue();
        int rows = Double.valueOf(Math.ceil((double) this.tilesToDisplay / columns)).intValue();

        // we have full height minus spacer (for the answers), minus borders between columns, rows
        double widthForTiles = layoutWidth - borderWidth - (columns * borderWidth);
        // Each half of the screen, question area or answer area, gets half the height minus the
        // spacer, the outer border and one border per row.
        double heightForTile = (layoutHeight - minSpacerWidthBetweenQA) / 2 - (borderWidth) - (rows * borderWidth);

        // Tiles are square: the side is the smaller of the per-column width and the per-row
        // height.
        double tileWidth = Math.min(widthForTiles / columns, heightForTile / rows);

        double heightForPadding = heightForTile - (rows * tileWidth);

        // share of the free height used as top padding
        double heightPaddingPercentage = 0.35;
        double heightPadding = heightPaddingPercentage * heightForPadding;

        // produce the points where we finally place the tiles (or answer spots)
        // touch both the left/right border more or less .. and the top/bottom
        // border (both the same ..)
        // that are columns-1 places to distribute from left to right with DOUBLE width for the borders
        double widthPadding = (widthForTiles - (columns * tileWidth)) / (columns - 1 + 2);

        // and the height also has the rows-1 places, using 30% of the free height.
        double edgePaddingVertical = 0.3;
        double heightPaddingEdge = (edgePaddingVertical * heightForPadding) / (rows - 1 + 2);

        int n = 0;
        for (Integer j = 0; j < rows; j++) {
            for (Integer i = 0; i < columns; i++) {
                if (this.tileMap.get(n) == null) {
                    this.tileMap.put(n, new HashMap<Integer, Object>());
                }

                // CALCULATE LEFT
                double left = borderWidth + widthPadding + (tileWidth * i) + (borderWidth * i) + (widthPadding * i);
                double topQ = borderWidth + heightPadding + heightPaddingEdge + (tileWidth * j) + (borderWidth * j)
                        + (heightPaddingEdge * j);
                // Answer rows start below the middle of the layout plus half the spacer, mirroring
                // the question rows with the same padding.
                double topA = (layoutHeight / 2 + minSpacerWidthBetweenQA / 2 + borderWidth) + heightPadding
                        + heightPaddingEdge + (tileWidth * j) + (borderWidth * j) + (heightPaddingEdge * j);

                // create a new ImageView
                MoveableImageView questionView = this.positionNewMoveableView(Double.valueOf(left).intValue(),
                        Double.valueOf(topQ).intValue(), Double.valueOf(tileWidth).intValue(), true);
                MoveableImageView answerView = this.positionNewMoveableView(Double.valueOf(left).intValue(),
                        Double.valueOf(topA).intValue(), Double.valueOf(tileWidth).intValue(), false);

                questionView.setTile(this.questionTiles[n]);
                this.tileMap.get(n).put(0, questionView);

                // check if the tile contains a sound
                boolean tileContainsSound = ((this.helper.hashForLocalPath("tasks/" + this.relPath + "sound" + this.shuffledA.get(n)
                        + ".mp3") != null) || (this.helper.hashForLocalPath("tasks/" + this.relPath + "sound"
                        + this.shuffledA.get(n) + ".ogg") != null))? true : false;

                answerView.setTile(this.answerTiles[n], tileContainsSound ? this.soundButton : null,
                        tileContainsSound ? this.soundButtonActive : null);
                this.tileMap.get(n).put(1, answerView);

                // now try to find the index that the solution bearing moveable has
                for (int k = 0; k < this.tilesToDisplay; k++) {
                    if (this.shuffledA.get(k).equals(this.shuffledQ.get(n))) {
                        if (this.tileMap.get(k) == null) {
                            this.tileMap.put(k, new HashMap<Integer, Object>());
                        }

                        this.tileMap.get(k).put(3, questionView);

                        // we need to store that flag, because it become
                        // impossible to reset it if the moveable changes ..
                        questionView.setSolutionIndicatorTileNumber(k);
                        break;
                    }
                }

                // stop when enough are set
                n++;

                // The grid may have more cells than tiles, for example 7 tiles in a 3 x 3 grid, so
                // filling stops at tilesToDisplay; only the inner loop breaks and outer rows run
                // with no cells placed.
                if (this.tilesToDisplay == n) {

                    break;
                }
            }
        }
    }

    public Integer[] onTileDropped(MoveableImageView droppedElement) {
        Integer[] moveTo = null;

        // Find the target tile, look if there already is an MoveableImage associated - and if not set it
        for (Integer tileIndex : this.tileMap.keySet()) {
            MoveableImageView targetTileLocation = (MoveableImageView) this.tileMap.get(tileIndex).get(1);

            RelativeLayout.LayoutParams targetLayout = (RelativeLayout.LayoutParams) targetTileLocation.getLayoutParams();
            RelativeLayout.LayoutParams droppedLayout = (RelativeLayout.LayoutParams) droppedElement.getLayoutParams();

            Log.d(TAG, tileIndex + ": cL" + targetLayout.leftMargin + " dL " + droppedLayout.leftMargin + " cT " + targetLayout.topMargin +
                    " dT " + droppedLayout.topMargin);
            
            // same position leftish
            if (Math.abs(targetLayout.leftMargin - droppedLayout.leftMargin) < (tileDropDistanceFactor * targetLayout.width)) {
                // same position topish
                if (Math.abs(targetLayout.topMargin - droppedLayout.topMargin) < (tileDropDistanceFactor * targetLayout.height)) {
                    Log.i(TAG, "drop  on -> " + tileIndex);

                    // An occupied slot is skipped and the search goes on, so a drop near a full
                    // slot can still end up in no slot at all.
                    if (!this.tileMap.get(tileIndex).containsKey(2)) {
                        // assign
                        this.tileMap.get(tileIndex).put(2, droppedElement);

                        // if a drop is made and the element has no tile view, take one from solution
                        if (droppedElement.getSolutionIndicatorTile() == null) {
                            // The solution indicator is set once from the stored slot number and
                            // kept afterwards.
                            droppedElement.setSolutionIndicatorTile(this.solutionTiles[droppedElement.getSolutionIndicatorTileNumber()]);
                        }

                        RelativeLayout.LayoutParams targetLP = (RelativeLayout.LayoutParams) targetTileLocation.getLayoutParams();
                        moveTo = new Integer[] { targetLP.leftMargin, targetLP.topMargin };

                        this.playSound(bloppAudio, true);

                        break;
                    }
                }
            }
        }

        // nothing found, the thing went nowhere
        if (moveTo == null) {
            // The parity of the clock picks one of the two miss sounds at random.
            String brr = (System.currentTimeMillis() % 2 == 0) ? brr1Audio : brr2Audio;
            this.playSound(brr, false);
        }

        return moveTo;
    }

    public void onTileTouched(MoveableImageView targetTileLocation) {
        if (targetTileLocation.hasForegroundDrawable()) {
            // HAVE TO FIND THE SOUND HERE ..

            for (Integer tileSerial : this.tileMap.keySet()) {
                if (this.tileMap.get(tileSerial).containsKey(1)) {
                    if (this.tileMap.get(tileSerial).get(1).equals(targetTileLocation)) {

                        // No extension is passed; playMedia gets the base name and the answer
                        // column index of that slot.
                        this.playMedia("tasks/" + this.relPath + "sound" + this.shuffledA.get(tileSerial));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The dragging target is passed in, look for it in all our tiles and remove it
     */
    public void onTileDragged(MoveableImageView touchedElement) {
        // Find the target tile the dragged element was dropped on and release it
        for (Integer tileSerial : this.tileMap.keySet()) {
            if (this.tileMap.get(tileSerial).containsKey(2)) {

                if (this.tileMap.get(tileSerial).get(2).equals(touchedElement)) {
                    // Removing by Integer.valueOf(2) keeps it a key lookup in the map.
                    this.tileMap.get(tileSerial).remove(Integer.valueOf(2));
                    break;
                }
            }
        }
    }

    public void invalidateView() {
        ((ViewGroup) findViewById(R.id.moveMelayout)).invalidate();
    }

    /**
     * overwriting this method enables to INTERCEPT / CHANGE THE WORKFLOW before it is about to happen
     */
    protected void onBeforeCorrectionWorkflowStep(int step) {

        switch (step) {
        case 1:

            // calculate the correct solution
            this.solutionPossible = true;
            this.solutionCorrect = true;
            // Indexed by tile key; keys run from 0 to tilesToDisplay - 1, so the array size
            // matches.
            this.solutionReviseMap = new boolean[this.tileMap.size()];

            for (Integer tile : this.tileMap.keySet()) {

                this.solutionReviseMap[tile] = true;

                HashMap<Integer, Object> tmpMap = this.tileMap.get(tile);
                MoveableImageView dropped = (MoveableImageView) tmpMap.get(2);
                MoveableImageView solution = (MoveableImageView) tmpMap.get(3);

                // solution not possible, tile not even dropped !
                if (dropped == null) {
                    this.solutionCorrect = false;
                    this.solutionPossible = false;
                    this.solutionReviseMap[tile] = false;
                    continue;
                }

                if (!dropped.equals(solution)) {
                    this.solutionCorrect = false;
                    this.solutionReviseMap[tile] = false;
                }
            }

            Log.w(TAG, "solution possible/correct: " + this.solutionPossible + " / " + this.solutionCorrect);
            break;

        case 2:

            // disable movement
            for (Integer tile : this.tileMap.keySet()) {
                MoveableImageView t = (MoveableImageView) this.tileMap.get(tile).get(0);
                t.setMoveAble(false);
            }

            // The correct path skips straight to step 9; otherwise the rotation animation leads to
            // step 3.
            this.new DelayAnimationTask().execute(this.solutionCorrect ? 9 : 3);

            break;

        case 4:
            // use the delay task to do this in a second or so ..
            this.new DelayAnimationTask().execute(5);

            break;

        case 5:
            // kick out the wrong tiles ..

            // if I had a solution map, set back all the tiles that are filled to question mark
            for (Integer tile : this.tileMap.keySet()) {
                MoveableImageView t = (MoveableImageView) this.tileMap.get(tile).get(0);
                t.setMoveAble(true);

                // Only wrong slots are checked here; an empty slot has no key 2, so moveTo on the
                // null value there would throw.
                if (!this.solutionReviseMap[tile]) {
                    // reset this one
                    t = (MoveableImageView) this.tileMap.get(tile).get(2);
                    // The wrong tile is sent back with moveTo(null) and its slot is freed so it
                    // can be dropped again.
                    t.moveTo(null);
                    this.tileMap.get(tile).remove(Integer.valueOf(2));

                    String brr = (System.currentTimeMillis() % 2 == 0) ? brr1Audio : brr2Audio;
                    this.playSound(brr, false);
                }
            }

            break;

        default:
            break;
        }

        return;
    }

    protected String getRelPath() {
        return this.relPath;
    }

    protected int getBaseLayOutId() {
        return R.id.moveMelayout;
    }

    private class DelayAnimationTask extends AsyncTask<Integer, Integer, Integer> {
        protected Integer doInBackground(Integer... arg) {
            // Runs in the background and only publishes keys; the rotation itself happens on the
            // UI thread in onProgressUpdate, 125 ms apart.
            for (Integer key : MoveMeActivity.this.tileMap.keySet()) {
                // update the progress with the actual hashmap key index.
                this.publishProgress(key);

                try {
                    Thread.sleep(125);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            try {
                // A final pause lets the last rotation finish before the next workflow step is
                // fired.
                Thread.sleep(666);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // return the next workflow step to the post call
            return arg[0];
        }

        protected void onProgressUpdate(Integer... progress) {
            MoveableImageView t = (MoveableImageView) MoveMeActivity.this.tileMap.get(progress[0]).get(0);
            t.applyRotation();
        }

        /**
         * Only steps 3, 5 and 9 go on; any other value ends the chain here.
         */
        protected void onPostExecute(Integer result) {
            if (result.equals(3)) {
                // the state WILL have changed, because of the async task.
                fireSolutionWorkflowPart3( );
            }
            else if (result.equals(5)) {
                // the state WILL have changed, because of the async task.
                fireSolutionWorkflowPart5( );
            }
            else if (result.equals(9)) {
                // the state WILL have changed, because of the async task.
                fireSolutionWorkflowPart9( );
            }
        }
    }
}
