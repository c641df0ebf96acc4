/*
 * Rotates a view about its vertical axis through a Camera, from fromDegrees to toDegrees around a
 * given pivot, optionally holding the start angle for a first share of the duration. initialize
 * must run before applyTransformation because it creates the Camera.
 */
package com.obnolio.luek.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis between two specified angles.
 */
public class Flip3dAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private Camera camera;
    private long waitBeforeDuration;

    public Flip3dAnimation(float fromDegrees, float toDegrees,
                           float centerX, float centerY, long waitBeforeDuration) {
        this.waitBeforeDuration = waitBeforeDuration;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // calculate what percentage of the animation to wait for
        final float waitBefore = Float.valueOf(waitBeforeDuration) / Float.valueOf(getDuration());

        float normalizedInput;
        if (interpolatedTime > waitBefore) {
            // Rescales the remaining time to 0..1. A duration of 500 with a 100 ms wait gives
            // waitBefore 0.2, so an interpolatedTime of 0.6 maps to 0.4 × 1.25 = 0.5.
            normalizedInput = (interpolatedTime - waitBefore) * (1 / (1 - waitBefore));
        } else {
            normalizedInput = 0;
        }

        // Angle around the y-axis of the rotation at the given time, in degrees.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * normalizedInput);

        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the rotation and back after it turns the view
        // around centerX, centerY instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
