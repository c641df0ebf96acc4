package com.obnolio.luek.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnolio.luek.activity.TileActivity;
import com.obnolio.luek.appw.R;

/**
 * A ImageView instance has the ability to change position by top,left values in
 * relative layout parameters. Dynamic behaviour can be gained from where it is
 * moving by whose movement is changed by touch event.
 * <p>
 * It also supports that different bitmaps are shown when tile is the solution
 * indicator and also supports changes when the tile is touched.
 *
 */
public class MoveableImageView extends ImageView implements View.OnTouchListener {
    /**
     * Scale factor applied to a tile while it is held.
     */
    public static float sizeOnTouch = 1.2f;
    private static final String TAG = "MoveableImageView";
    protected int tileSize, layoutwidth, layoutheight;
    private Integer solutionIndicatorTileNumber = null;
    private Bitmap solutionIndicatorTile = null;
    private Bitmap tile = null;
    private Bitmap foreground = null;
    private Bitmap foregroundActive = null;
    private boolean viewTurned = false;
    protected int initialLeft = 0, initialTop = 0;
    protected boolean moveAble = false;
    private float xRawOffset = 0;
    private float yRawOffset = 0;

    public boolean isViewTurned() {
        return viewTurned;
    }

    public MoveableImageView(Context context, int tileSize, int initialLeft,
                             int initialTop, int layoutwidth, int layoutheight,
                             boolean moveAble) {
        super(context);

        this.moveAble = moveAble;
        this.initialLeft = initialLeft;
        this.initialTop = initialTop;
        this.layoutwidth = layoutwidth;
        this.layoutheight = layoutheight;
        this.tileSize = tileSize;
        this.setOnTouchListener(this);
    }

    public MoveableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    public MoveableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnTouchListener(this);
    }

    /**
     * Central touch event handling for ImageViews moving and visual feedback
     */
    public boolean onTouch(View view, MotionEvent motionevent) {

        // A tile that cannot move only switches between its active and normal foreground and
        // reports the touch to TileActivity.
        if (!moveAble) {
            switch (motionevent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setImageBitmap(foregroundActive);
                    if (getContext() instanceof TileActivity) {
                        ((TileActivity) getContext()).onTileTouched(this);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setImageBitmap(foreground);
                    break;
            }
            return true;
        }

        // The drag logic below casts the context to TileActivity without checking, so a movable
        // tile works only inside that activity.
        RelativeLayout.LayoutParams relLayout = (RelativeLayout.LayoutParams) this
                .getLayoutParams();

        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((TileActivity) getContext()).stopSolutionWorkflowPart1();

                // The offset between raw screen coordinates and layout coordinates, taken at touch
                // down, turns raw move positions back into margins.
                xRawOffset = motionevent.getRawX() - (motionevent.getX() + this.getLeft());
                yRawOffset = motionevent.getRawY() - (motionevent.getY() + this.getTop());

                ((TileActivity) getContext()).onTileDragged(this);
                bringToFront();
                applyScale(1, sizeOnTouch);
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = motionevent.getRawX();
                final float y = motionevent.getRawY();

                // The margin puts the tile's centre under the finger and clamps it inside the
                // layout, 0..layoutwidth-tileSize.
                relLayout.leftMargin = Float.valueOf(Math.max(0,
                        Math.min(layoutwidth - tileSize, (x - xRawOffset) - (tileSize / 2)))).intValue();
                relLayout.topMargin = Float.valueOf(Math.max(0,
                        Math.min(layoutheight - tileSize, (y - yRawOffset) - (tileSize / 2)))).intValue();
                this.setLayoutParams(relLayout);
                this.bringToFront();
                ((TileActivity) getContext()).invalidateView();
                break;
            case MotionEvent.ACTION_UP:
            // a cancelled drag is dropped where the tile is, like a release
            case MotionEvent.ACTION_CANCEL:
                this.bringToFront();
                applyScale(sizeOnTouch, 1);

                // The activity chooses the final spot; a null array sends the tile back to its
                // starting position.
                Integer[] posToTravelTo = ((TileActivity) getContext()).onTileDropped(this);

                moveTo(posToTravelTo);

                ((TileActivity) getContext()).fireSolutionWorkflowPart1();
                break;
            default:
                Log.i(TAG, "ActionType : " + motionevent.getAction());
                break;
        }
        return true;
    }

    /**
     * Moves the imageView to the given Pos.
     *
     * @param posToTravelTo
     */
    public void moveTo(Integer[] posToTravelTo) {
        new MoveableImageViewTask().execute(posToTravelTo);
    }

    /**
     * Rotates the view turning the tile source
     */
    public void applyRotation() {
        if (viewTurned) {
            // Both directions turn 90 degrees to edge-on; onAnimationEnd swaps the source and
            // turns the remaining 90.
            rotate(360, -90);
        } else {
            rotate(0, 90);
        }
    }

    /**
     * Rotation is an animation applied to all position that get a solution
     * indicator bitmap source. Halfway through, the tile source is switched
     * and the rotation is continued.
     *
     * @param start        start rotation in degrees
     * @param rotationGoal degree goal to rotate
     */
    private void rotate(final float start, final int rotationGoal) {
        final float end = start + rotationGoal;

        Flip3dAnimation rotation = new Flip3dAnimation(start, end,
                getWidth() / 2f, getHeight() / 2f, 0);

        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the first half starts at 0 or 360, so the second half, started at 270 or
                // 90, ends the chain without turning again.
                if (start == 0) {
                    viewTurned = !viewTurned;

                    adjustTileSource();

                    // Example: 0 to 90, swap the source, then 270 to 360, so the new face comes
                    // out facing forward.
                    rotate(start + 270, rotationGoal);
                } else if (start == 360) {
                    viewTurned = !viewTurned;

                    adjustTileSource();
                    rotate(start - 270, rotationGoal);
                }
            }
        });
        this.startAnimation(rotation);
    }

    /**
     * Scaling animation
     *
     * @param startScale - Horizontal as well as vertical scale start value
     */
    private void applyScale(float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                getWidth() / 2f, // Pivot point of X scaling
                getHeight() / 2f); // Pivot point of Y scaling
        anim.setDuration(100);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        this.startAnimation(anim);
    }

    /**
     * Shakes this position to hint a snap effect
     */
    private void shake() {
        this.startAnimation(AnimationUtils.loadAnimation(this.getContext(),
                R.anim.shake));
    }

    /**
     * This Tile Source is used when the tile is the Solution Indicator
     *
     * @param solutionIndicatorTile
     */
    public void setSolutionIndicatorTile(Bitmap solutionIndicatorTile) {
        this.solutionIndicatorTile = solutionIndicatorTile;
    }

    /**
     * Background and IndicatorTile are rotated in animation
     *
     * @param tile
     * @param foreground
     */
    public void setTile(Bitmap tile, Bitmap foreground, Bitmap activeBitmap) {
        this.foreground = foreground;
        this.foregroundActive = activeBitmap;
        this.tile = tile;

        adjustTileSource();
    }

    public void setTile(Bitmap tile) {
        this.tile = tile;

        adjustTileSource();
    }

    /**
     * if view is turned then the solution indicator source is used else the
     * tile is used
     */
    private void adjustTileSource() {
        // When turned, a null solutionIndicatorTile gives an empty background.
        this.setBackgroundDrawable(new BitmapDrawable(getResources(),
                viewTurned ? solutionIndicatorTile : tile));
        this.setImageBitmap(foreground);
    }

    private class MoveableImageViewTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * The position where we go.
         */
        int posToTravelX = initialLeft;
        /**
         * With no target given, the tile returns to its starting position.
         */
        int posToTravelY = initialTop;

        @Override
        protected Integer doInBackground(Integer... params) {

            if (params != null) {
                this.posToTravelX = params[0];
                this.posToTravelY = params[1];
            }
            // The layout params are read on the background thread, but they are changed only in
            // onProgressUpdate on the UI thread.
            RelativeLayout.LayoutParams relLayout = (RelativeLayout.LayoutParams) MoveableImageView.this
                    .getLayoutParams();

            int currentPositionX = relLayout.leftMargin;
            int currentPositionY = relLayout.topMargin;

            int distanceToTravelX;
            int distanceToTravelY;
            int distanceTraveledX;
            int distanceTraveledY;

            do {
                distanceToTravelX = posToTravelX - currentPositionX;
                distanceToTravelY = posToTravelY - currentPositionY;

                // Each step covers a third of the remaining distance; integer division stops the
                // loop once both remainders are under 3 px.
                distanceTraveledX = distanceToTravelX / 3;
                distanceTraveledY = distanceToTravelY / 3;

                this.publishProgress(distanceTraveledX, distanceTraveledY);

                try {
                    // Each step waits about 10 ms, giving a fast easing slide.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                currentPositionX += distanceTraveledX;
                currentPositionY += distanceTraveledY;
            } while (distanceTraveledX != 0 || distanceTraveledY != 0);

            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            RelativeLayout.LayoutParams relLayout = (RelativeLayout.LayoutParams) MoveableImageView.this
                    .getLayoutParams();

            relLayout.leftMargin += progress[0];
            relLayout.topMargin += progress[1];

            MoveableImageView.this.setLayoutParams(relLayout);
        }

        @Override
        protected void onPostExecute(Integer result) {
            RelativeLayout.LayoutParams relLayout = (RelativeLayout.LayoutParams) MoveableImageView.this
                    .getLayoutParams();

            // The final position is set exactly, covering the last few pixels the thirds-based
            // steps never reach.
            relLayout.leftMargin = posToTravelX;
            relLayout.topMargin = posToTravelY;

            MoveableImageView.this.setLayoutParams(relLayout);

            // Coming back to the starting spot means the drop was refused, so the tile shakes.
            if (posToTravelX == initialLeft && posToTravelY == initialTop) {
                MoveableImageView.this.shake();
            }
        }

    }

    public boolean isMoveAble() {
        return moveAble;
    }

    public void setMoveAble(boolean moveAble) {
        this.moveAble = moveAble;
    }

    public Integer getSolutionIndicatorTileNumber() {
        return solutionIndicatorTileNumber;
    }

    public void setSolutionIndicatorTileNumber(
            Integer solutionIndicatorTileNumber) {
        this.solutionIndicatorTileNumber = solutionIndicatorTileNumber;
    }

    public Bitmap getSolutionIndicatorTile() {
        return solutionIndicatorTile;
    }

    public boolean hasForegroundDrawable() {
        return this.foreground != null;
    }

}
