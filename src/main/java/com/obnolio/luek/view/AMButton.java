/*
 * Builds a button whose background is a LayerDrawable of translucent grey rounded shadow layers
 * under a gradient face, so the face looks raised by elevation pixels. The touch listener swaps in
 * a shallower stack on ACTION_DOWN, with the face shifted toward the shadow and its gradient
 * flipped. On ACTION_UP or ACTION_CANCEL it restores the raised stack and may deliver the click
 * through AMButtonOnClickListener. The cancel flag, set by ACTION_OUTSIDE, suppresses one release.
 */
package com.obnolio.luek.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Button with a layered shadow background that is redrawn as pressed while it is touched.
 */
public class AMButton extends Button {

    /**
     * Boxed Boolean, so it must be assigned before the touch listener first unboxes it.
     */
    private Boolean cancel;

    /**
     * elevation is the shadow depth in pixels, and the layer count minus one. textWidth and height
     * bound the fitted text, while width and height size the whole view including the shadow.
     */
    public AMButton(Context c, int colors[], int roundedCornerSize, int borderSize, int borderColor, String text, int textColor, int textWidth, final AMButtonOnClickListener amButtonOnClickListener, int width, int height, int elevation) {
        super(c);

        // Shadow
        Drawable layers[];
        layers = new Drawable[elevation + 1];
        for (int i = 0; i < elevation; i++) {
            // Alpha falls by an integer step per layer. With elevation 4 the step is 50, giving
            // 200, 150, 100 and 50. With elevation 3 the step is 66, giving 200, 134 and 68.
            GradientDrawable gd2 = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{Color.argb(200 - ((200 / elevation) * i), 60, 60, 60), Color.argb(200 - ((200 / elevation) * i), 60, 60, 60)});
            gd2.setCornerRadius(roundedCornerSize);
            layers[i] = gd2;
        }

        GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(roundedCornerSize);
        gd.setStroke(borderSize, borderColor);
        layers[elevation] = gd;

        LayerDrawable ld = new LayerDrawable(layers);

        for (int i = 0; i < elevation; i++) {
            // Each shadow layer i is shifted i+1 pixels down and right inside the same outer box.
            // For elevation 4, layer 0 gets insets 1,1,3,3 and layer 3 gets 4,4,0,0.
            ld.setLayerInset(i, i + 1, i + 1, elevation - i - 1, elevation - i - 1);

        }
        // The face sits top-left, leaving elevation pixels on the right and bottom where the
        // shadow layers show.
        ld.setLayerInset(elevation, 0, 0, elevation, elevation);

        this.setBackgroundDrawable(ld);
        this.setText(text);
        this.setTextColor(textColor);
        // The fixed 3px base is needed because adjustTextScale multiplies the current text size by
        // its fit ratio.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 3f);
        // Padding matching the face inset keeps the centered text on the face, not on the shadow.
        this.setPadding(0, 0, elevation, elevation);
        adjustTextScale(textWidth, height);
        this.setWidth(width);
        this.setHeight(height);

        this.setGravity(Gravity.CENTER);

        cancel = false;

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Drawable layers[];

                    // pressed state uses half the shadow size
                    int halfElevation = elevation / 2;
                    layers = new Drawable[halfElevation + 1];
                    for (int i = 0; i < halfElevation; i++) {
                        // With elevation 4, halfElevation is 2 and the step is 100, giving alphas
                        // 200 and 100. With elevation 0 or 1 the loop does not run and only the
                        // face is drawn.
                        GradientDrawable gd2 = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{Color.argb(200 - ((200 / halfElevation) * i), 60, 60, 60), Color.argb(200 - ((200 / halfElevation) * i), 60, 60, 60)});
                        gd2.setCornerRadius(roundedCornerSize);
                        layers[i] = gd2;
                    }
                    GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, colors);
                    gd.setCornerRadius(roundedCornerSize);
                    gd.setStroke(borderSize, borderColor);
                    layers[halfElevation] = gd;

                    LayerDrawable ld = new LayerDrawable(layers);

                    for (int i = 0; i < halfElevation; i++) {
                        // For halfElevation 2 the shadow layers get insets 3,3,1,1 and 4,4,0,0.
                        // The face is inset 2 on every side, moving it down and right toward the
                        // shadow.
                        ld.setLayerInset(i, halfElevation + i + 1, halfElevation + i + 1, halfElevation - i - 1, halfElevation - i - 1);
                    }
                    ld.setLayerInset(halfElevation, halfElevation, halfElevation, halfElevation, halfElevation);

                    AMButton.this.setBackgroundDrawable(ld);
                    AMButton.this.setPadding(halfElevation, halfElevation, halfElevation, halfElevation);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    Drawable layers[];

                    layers = new Drawable[elevation + 1];
                    for (int i = 0; i < elevation; i++) {
                        GradientDrawable gd2 = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{Color.argb(200 - ((200 / elevation) * i), 60, 60, 60), Color.argb(200 - ((200 / elevation) * i), 60, 60, 60)});
                        gd2.setCornerRadius(roundedCornerSize);
                        layers[i] = gd2;
                    }
                    GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
                    gd.setCornerRadius(roundedCornerSize);
                    gd.setStroke(borderSize, borderColor);
                    layers[elevation] = gd;

                    LayerDrawable ld = new LayerDrawable(layers);

                    for (int i = 0; i < elevation; i++) {
                        ld.setLayerInset(i, i + 1, i + 1, elevation - i - 1, elevation - i - 1);
                    }
                    ld.setLayerInset(elevation, 0, 0, elevation, elevation);

                    AMButton.this.setBackgroundDrawable(ld);
                    AMButton.this.setPadding(0, 0, elevation, elevation);
                    // A release on the button fires the click unless ACTION_OUTSIDE came before it;
                    // that flag is then cleared and the click skipped. A cancelled gesture or a
                    // release off the button only restores the raised look.
                    if (!cancel && event.getAction() == MotionEvent.ACTION_UP
                            && new Rect(0, 0, v.getWidth(), v.getHeight()).contains((int) event.getX(), (int) event.getY())) {
                        amButtonOnClickListener.OnClick(AMButton.this);
                    } else {
                        cancel = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    cancel = true;
                }
                // Returning true consumes every event, so the rest of the gesture keeps reaching
                // this listener and the Button's own click handling never runs.
                return true;
            }
        });
    }

    private void adjustTextScale(float width, float height) {

        String[] parts = this.getText().toString().split("\\r?\\n");

        Paint paint = new Paint();
        paint.setTextScaleX(1f);
        paint.setTextSize(this.getTextSize());

        float check = 0;
        Rect bounds = new Rect();
        for (int i = 0; i < parts.length; i++) {
            check = Math.max(check, paint.measureText(parts[i]));
        }
        // Line height comes from a fixed three-character sample string rather than from the actual
        // text, multiplied by the line count.
        paint.getTextBounds("§µ{", 0, 3, bounds);

        float max = (bounds.bottom - bounds.top) * parts.length;
        // Scales by the tighter ratio. At the 3px base, a 30px widest line with textWidth 300
        // gives 10, and two 4px lines with height 60 give 7.5, so the size becomes 22.5px.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize() * Math.min(width / check, height / max));
    }
}
