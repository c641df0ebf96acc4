/*
 * Shows an animated loading screen where the user can tap six percussion images to play sounds
 * while waiting. onViewCreated notifies the optional listener, creates the SoundPoolPlayer,
 * attaches one shared touch listener to each percussion view and starts one sequential animation
 * chain. When the chain ends, the progress bar becomes visible. The steps move ConstraintLayout
 * guidelines or fade view alpha. The host calls release to free the sound player, which exists
 * only after onViewCreated has run.
 */
package com.obnolio.luek.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.SoundPoolPlayer;

import java.util.Arrays;
import java.util.List;

public class LoadingScreenFragment extends Fragment {

    private OnViewCreatedListener onViewCreatedListener;
    private SoundPoolPlayer soundPoolPlayer;

    /**
     * These views receive the drum touch listener, and playPercussion maps each id to one sound.
     */
    private final List<Integer> percussionIds = Arrays.asList(
            R.id.image_percussion_01,
            R.id.image_percussion_02,
            R.id.image_percussion_03,
            R.id.image_percussion_04,
            R.id.image_percussion_05,
            R.id.image_percussion_06
    );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_loading_screen, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener runs before touch handling and animations are set up, so the views exist
        // but do not yet respond.
        if (onViewCreatedListener != null) {
            onViewCreatedListener.onViewCreated();
        }

        soundPoolPlayer = new SoundPoolPlayer(getActivity());

        View.OnTouchListener clickOnDrumListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press plays a sound. Moves and releases are still consumed, so
                // no other handler sees them.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    playPercussion(v);
                }
                return true; //true = the event has been consumed.
            }
        };

        for (Integer id : percussionIds) {
            view.findViewById(id).setOnTouchListener(clickOnDrumListener);
        }

        animate();
    }

    /**
     * Call this only after onViewCreated has assigned the player.
     */
    public void release() {
        soundPoolPlayer.release();
    }

    public void setOnViewCreatedListener(OnViewCreatedListener onViewCreatedListener) {
        this.onViewCreatedListener = onViewCreatedListener;
    }

    /**
     * Returns null when the fragment has no view. onAnimationEnd checks for this before touching
     * the progress bar.
     */
    private <T extends View> T findViewById(int id) {
        if (getView() != null) {
            return getView().findViewById(id);
        }

        return null;
    }

    private void playPercussion(final View v) {
        // Shrinks the tapped view to 85% around its centre over 100 ms. Because fillAfter is not
        // set, the view returns to full size afterwards.
        ScaleAnimation anim = new ScaleAnimation(1, 0.85f,1, 0.85f, //Start and end values for the X and Y axis scaling
                v.getWidth() / 2.0f, //Pivot point of X scaling
                v.getHeight() / 2.0f); //Pivot point of Y scaling
        anim.setDuration(100); //in milliseconds
        v.startAnimation(anim);

        // Sounds do not follow id order: 01, 03 and 05 play load1 to load3, while 02, 04 and 06
        // play load4 to load6. Any other id plays nothing.
        if (v.getId() == R.id.image_percussion_01) {
            soundPoolPlayer.playSound(R.raw.load1, false);
        } else if (v.getId() == R.id.image_percussion_03) {
            soundPoolPlayer.playSound(R.raw.load2, false);
        } else if (v.getId() == R.id.image_percussion_05) {
            soundPoolPlayer.playSound(R.raw.load3, false);
        } else if (v.getId() == R.id.image_percussion_02) {
            soundPoolPlayer.playSound(R.raw.load4, false);
        } else if (v.getId() == R.id.image_percussion_04) {
            soundPoolPlayer.playSound(R.raw.load5, false);
        } else if (v.getId() == R.id.image_percussion_06) {
            soundPoolPlayer.playSound(R.raw.load6, false);
        }
    }

    public void animate() {
        final AnimatorSet animatorSet = new AnimatorSet();
        // Each step starts when the previous one ends. With the 2000 ms delay on the first
        // bubble's fade-out, the chain lasts 1500 + 1000 + 1000 + 1000 + 3000 + 1000 + 1000 + 1000
        // = 10500 ms.
        animatorSet.playSequentially(
                createTopImageAnimation(1500),
                createLogoMoveUpAnimation(1000),
                createBoyAnimation(1000),
                createSpeechBubbleOneFadeInAnimation(1000),
                createSpeechBubbleOneFadeOutAnimation(1000, 2000),
                createSpeechBubbleTwoFadeInAnimation(1000),
                createLogoFadeOutAnimation(1000),
                //Appear percussions
                createPercussionsFadeInAnimation(1000)
        );
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator paramAnimator) {

            }

            @Override
            public void onAnimationEnd(Animator paramAnimator) {
                // The lookup is null-checked in case the chain ends after the fragment has lost
                // its view.
                if (findViewById(R.id.loading_screen_progressbar) != null) {
                    findViewById(R.id.loading_screen_progressbar).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator paramAnimator) {

            }

            @Override
            public void onAnimationRepeat(Animator paramAnimator) {

            }
        });
        animatorSet.start();
    }

    /**
     * Animates the guideline from its current layout percent to end through the "guidelinePercent"
     * property, which ObjectAnimator sets by calling setGuidelinePercent. The guideline must exist
     * in the current view, because the layout params are read at once.
     */
    private Animator animateByGuidelineWithAnimator(final int guidelineRefId, float end, int duration) {
        final Guideline guideline = findViewById(guidelineRefId);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        float start = layoutParams.guidePercent;

        return ObjectAnimator.ofFloat(guideline, "guidelinePercent", start, end).setDuration(duration);
    }

    /**
     * Interpolates the percent frame by frame with a view Animation rather than an Animator, so it
     * cannot join the AnimatorSet chain. For example, start 0.5 and end 0 at interpolatedTime 0.4
     * give 0.5 + (0 − 0.5) × 0.4 = 0.3.
     */
    private void animateByGuidelineWithAnimation(final int guidelineRefId, final float guidePercentEnd, int duration) {
        final Guideline guideline = findViewById(guidelineRefId);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        final float guidePercentStart = layoutParams.guidePercent;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float newPercentage = guidePercentStart + ((guidePercentEnd - guidePercentStart) * interpolatedTime);
                guideline.setGuidelinePercent(newPercentage);
            }
        };

        animation.setDuration(duration);
        guideline.startAnimation(animation);
    }

    /**
     * The three guideline steps move guideline_top to 0, guideline_logo to 0.3 and guideline_boy
     * to 1, each starting from the percent set in the layout.
     */
    private Animator createTopImageAnimation(int duration) {
        return animateByGuidelineWithAnimator(R.id.guideline_top, 0, duration);
    }

    private Animator createLogoMoveUpAnimation(int duration) {
        return animateByGuidelineWithAnimator(R.id.guideline_logo, 0.3f, duration);
    }

    private Animator createBoyAnimation(int duration) {
        return animateByGuidelineWithAnimator(R.id.guideline_boy, 1, duration);
    }

    private Animator createSpeechBubbleOneFadeInAnimation(int duration) {
        return ObjectAnimator.ofFloat(findViewById(R.id.image_view_speech_bubble_01), "alpha", 0, 1).setDuration(duration);
    }

    private Animator createSpeechBubbleOneFadeOutAnimation(int duration, int delay) {
        // The start delay keeps the first bubble fully visible for 2000 ms after it fades in,
        // before it fades out over the given duration.
        ObjectAnimator animator = (ObjectAnimator) ObjectAnimator.ofFloat(findViewById(R.id.image_view_speech_bubble_01), "alpha", 1, 0).setDuration(duration);
        animator.setStartDelay(delay);
        return animator;
    }

    private Animator createSpeechBubbleTwoFadeInAnimation(int duration) {
        return ObjectAnimator.ofFloat(findViewById(R.id.image_view_speech_bubble_02), "alpha", 0, 1).setDuration(duration);
    }

    private Animator createLogoFadeOutAnimation(int duration) {
        return ObjectAnimator.ofFloat(findViewById(R.id.image_view_logo), "alpha", 1, 0).setDuration(duration);
    }

    /**
     * Only the alpha changes here. The touch listeners were attached before animate started, so
     * the drums respond to taps even while they are transparent.
     */
    private Animator createPercussionsFadeInAnimation(int duration) {
        return ObjectAnimator.ofFloat(findViewById(R.id.layout_percussions), "alpha", 0, 1).setDuration(duration);
    }

    /**
     * Lets the host react as soon as the fragment's view has been created.
     */
    public interface OnViewCreatedListener {
        void onViewCreated();
    }
}
