/*
 * Sizes a header's children from the screen size once it is attached and wires their clicks. The
 * back button calls onBackPressed on a hosting Activity, and the info button slides a drop-down
 * panel open or shut. The panel is hidden by a negative top margin that leaves buttonSize pixels
 * showing, and toggleSettingsMenu animates that margin to 0 or back. onAttachedToWindow must run
 * before any toggle, since it sets the fields the animation uses.
 */
package com.obnolio.luek.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnolio.luek.appw.R;

public class HeaderLayout extends RelativeLayout {

    int screenHeight;
    int screenWidth;
    int barSize;

    int buttonSize;
    ImageView infoButton;
    private RelativeLayout.LayoutParams animatedViewLayoutParams;
    private View animatedView;

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The bar is a tenth of the screen height. On a 1920px screen barSize is 192 and the
        // header background gets 134 (192 × 0.7, truncated).
        barSize = (int) (screenHeight * 0.1);

        findViewById(R.id.header_background).getLayoutParams().height = (int) (barSize * 0.7);
        buttonSize = barSize;
        findViewById(R.id.backbutton).getLayoutParams().width = buttonSize;
        findViewById(R.id.backbutton).getLayoutParams().height = buttonSize;
        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) findViewById(R.id.backbutton).getLayoutParams();
        // Side margins for the back and help buttons are 3% of the screen width.
        relParams.setMargins((int) (screenWidth * 0.03), 0, 0, 0);
        findViewById(R.id.backbutton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });

        infoButton = (ImageView) findViewById(R.id.am_info);

        // Size
        infoButton.getLayoutParams().height = buttonSize;
        infoButton.bringToFront();
        infoButton.getLayoutParams().width = (int) (buttonSize * 1.771);

        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSettingsMenu();
            }
        });

        animatedView = findViewById(R.id.animatedView);
        animatedViewLayoutParams = (LayoutParams) animatedView.getLayoutParams();
        animatedViewLayoutParams.height = (int) (screenHeight * 0.8);
        // On a 1920px screen the panel is 1536 tall and starts at top margin -1344, leaving only
        // its bottom 192px, one button height, visible.
        animatedViewLayoutParams.topMargin = -(animatedViewLayoutParams.height - buttonSize);

        // The drawer fills exactly the part of the panel that is hidden when closed.
        findViewById(R.id.drawerlayoutsingle).getLayoutParams().height = animatedViewLayoutParams.height - buttonSize;


        //For the Help-Button
        findViewById(R.id.help_button).getLayoutParams().width = barSize;
        findViewById(R.id.help_button).getLayoutParams().height = buttonSize;
        relParams = (RelativeLayout.LayoutParams) findViewById(R.id.help_button).getLayoutParams();
        relParams.setMargins(0, 0, (int) (screenWidth * 0.03), 0);

    }

    public void toggleSettingsMenu() {

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) findViewById(R.id.animatedView).getLayoutParams();
        // Any negative margin, including one partway through an animation, counts as closed, so
        // the panel opens.
        if (layoutParams.topMargin < 0) {
            showAnimatedView();
        } else {
            hideSettingsMenu(true);
        }
    }

    private void hideSettingsMenu(boolean animated) {
        // With animated false the duration stays 0, so the margin jumps straight to the hidden
        // value.
        int duration = 0;
        if (animated) {
            duration = 700;
        }

        int destValue = -(animatedViewLayoutParams.height - buttonSize);

        animateAnimatedView(destValue, duration);
    }

    private void showAnimatedView() {
        int duration = 700;
        int destValue = 0;

        animateAnimatedView(destValue, duration);
    }

    private void animateAnimatedView(int destValue, int duration) {
        // Starting from the current margin lets a toggle mid-slide continue from where the panel
        // is. Each frame writes the margin back and requests layout.
        ValueAnimator anim = ValueAnimator.ofInt(animatedViewLayoutParams.topMargin, destValue);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                animatedViewLayoutParams.topMargin = (Integer) animator.getAnimatedValue();
                animatedView.requestLayout();
            }
        });
        anim.setDuration(duration);
        anim.start();
    }

}
