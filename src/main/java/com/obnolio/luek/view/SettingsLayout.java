/*
 * Sizes the children of this RelativeLayout as fractions of the screen once it is attached, and
 * wires a settings panel that slides in from the right. onAttachedToWindow finds the child views
 * by id and decodes the released and pressed bitmaps for the restore button and the on and off
 * bitmaps for the download button, all from Config.STORAGE_ROOT. It also fills the imprint text
 * with a short version string and scales the logo. The panel is hidden by a negative right margin
 * that leaves only a strip the width of the button on screen. toggleSettingsMenu chooses to open
 * or close from the sign of that margin, and animateAnimatedView moves the margin over time. The
 * fields it uses (helper, animatedView, animatedViewLayoutParams, buttonSize) are set only in
 * onAttachedToWindow, so toggling depends on the view being attached first.
 */
package com.obnolio.luek.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.luek.activity.ImageListActivity;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.helper.FontHelper;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.support.Config;

public class SettingsLayout extends RelativeLayout {
	private View animatedView;
	private LayoutParams animatedViewLayoutParams;
	private ValueAnimator animator;
	/**
	 * Read once when the object is built and never reassigned in the shown code, so the sizes
	 * below use the pixel dimensions from that moment.
	 */
	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	int screenHeight = displayMetrics.heightPixels;
	int screenWidth = displayMetrics.widthPixels;
	int buttonSize;
	int barSize;
	ImageView settings_button;
	
	// restore button
	private Bitmap restoreButtonActiveBitmap;
	private Bitmap restoreButtonPassiveBitmap;

	// download button
	private Bitmap autoUpdateButtonOffBitmap;
	private Bitmap autoUpdateButtonOnBitmap;
	private ContextHelper helper;

	public SettingsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		helper=new ContextHelper(getContext());

		// The button is 18% of the screen width, for example 194 px on a screen 1080 px wide.
		buttonSize = (int) (screenWidth * .18);

		settings_button = (ImageView) findViewById(R.id.settings_button);
		settings_button.getLayoutParams().height = buttonSize;
		settings_button.getLayoutParams().width = buttonSize;
		((LayoutParams) settings_button.getLayoutParams()).topMargin = (int) (screenHeight * .03);

		settings_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSettingsMenu();
			}
		});

		// animated layout (shows up settings)
		animatedView = findViewById(R.id.settings_layout);
		animatedViewLayoutParams = ((LayoutParams) animatedView.getLayoutParams());
		animatedViewLayoutParams.width = screenWidth;
		// Pushes the full-width panel off the right edge by its width minus the button, so only
		// the button stays visible: 1080 - 194 gives a right margin of -886.
		animatedViewLayoutParams.rightMargin = -(animatedViewLayoutParams.width - buttonSize);

		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.drawerlayoutsingle);
		// The drawer content is as wide as the part that is off screen while hidden, which is 886
		// px in the example above.
		layout.getLayoutParams().width = animatedViewLayoutParams.width - buttonSize;
		// restore button
		final ImageView restoreImageButton = (ImageView) findViewById(R.id.restore_button);
		restoreImageButton.getLayoutParams().height = (int) (screenHeight * .1);
		restoreImageButton.getLayoutParams().width = (int) (layout.getLayoutParams().width * .9);
		((LayoutParams) restoreImageButton.getLayoutParams()).topMargin = (int) (screenHeight * .02);
		// Both states are decoded at the button's own size, so swapping them on touch needs no
		// further scaling; the released image is the one shown first.
		restoreImageButton.setImageBitmap(restoreButtonPassiveBitmap = BitmapHelper.decodeBitmap(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/menu/ButtonAufgabenWiederherstellenPassiv.png"), restoreImageButton
				.getLayoutParams().width, restoreImageButton.getLayoutParams().height));
		restoreButtonActiveBitmap=BitmapHelper.decodeBitmap(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/menu/ButtonAufgabenWiederherstellenAktiv.png"), restoreImageButton
				.getLayoutParams().width, restoreImageButton.getLayoutParams().height);
		// Returning true consumes the whole gesture, so ACTION_UP is delivered here and the
		// restore runs on a release on the button, not on press.
		restoreImageButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					restoreImageButton.setImageBitmap(restoreButtonActiveBitmap);
				}
				// A cancelled gesture only restores the released image and never triggers the
				// restore.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					restoreImageButton.setImageBitmap(restoreButtonPassiveBitmap);
					// only a release on the button restores
					if (event.getAction() == MotionEvent.ACTION_UP && new Rect(0, 0, v.getWidth(), v.getHeight()).contains((int) event.getX(), (int) event.getY()))
						((ImageListActivity)getContext()).restoreBoughtItems();
				}
				return true;
			}
		});
		
		//download button
		final ImageView downloadButton=(ImageView) findViewById(R.id.download_button);
		// Copies the restore button's size because the on and off bitmaps below are decoded at
		// those dimensions.
		downloadButton.getLayoutParams().height=restoreImageButton.getLayoutParams().height;
		downloadButton.getLayoutParams().width=restoreImageButton.getLayoutParams().width;
		((LayoutParams) downloadButton.getLayoutParams()).topMargin = (int) (screenHeight * .02);
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAutomaticUpdates();
				
			}
		});
		
		autoUpdateButtonOffBitmap=BitmapHelper.decodeBitmap(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/menu/ButtonAktualisierenAUS.png"), restoreImageButton
				.getLayoutParams().width, restoreImageButton.getLayoutParams().height);
		autoUpdateButtonOnBitmap=BitmapHelper.decodeBitmap(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/menu/ButtonAktualisierenAN.png"), restoreImageButton
				.getLayoutParams().width, restoreImageButton.getLayoutParams().height);
		// The first image shown matches the switch value stored through the helper.
		if(helper.getOnlineSwitch()==false){
			downloadButton.setImageBitmap(autoUpdateButtonOffBitmap);
		}
		else{
			downloadButton.setImageBitmap(autoUpdateButtonOnBitmap);
		}
		
		// If the package lookup fails, the empty default keeps the substring call below valid, and
		// #version# is replaced by nothing.
		String versionName="";
		try {
			versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView imprint = (TextView) findViewById(R.id.imprint_web_view);
		// Keeps at most the first three characters, so "2.4.1" becomes "2.4"; Math.min handles
		// names shorter than three characters.
		imprint.setText(Html.fromHtml(getResources().getString(R.string.imprint).replace("#version#", versionName.substring(0, Math.min(3, versionName.length())))));
		// The size is given in pixels and combines the FontHelper scale and base with a factor of
		// 1.2.
		float textSize = FontHelper.getDownScale(getContext()) * FontHelper.getFontBase(getContext()) * 1.2f;
		imprint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		
		LayoutParams layoutParams = (LayoutParams) imprint.getLayoutParams();
		layoutParams.setMargins((int) (screenWidth * .05), (int) (screenHeight * .02), 0, 0);

		// static image view
		final ImageView imgView = (ImageView) findViewById(R.id.company_logo_image_view);
		
		String imageSrc = Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/common/WestermannLernspiel.png");
		Bitmap logoBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(imageSrc);
		imgView.setImageBitmap(logoBitmap);
		// If decoding fails, the logo keeps its layout parameters from XML.
		if (logoBitmap != null) {
			int minWidth = (int) (screenWidth*.40);
			LayoutParams params = (LayoutParams) imgView.getLayoutParams();
			// The height is scaled by the same factor as the width to keep the aspect ratio. A
			// 500x250 bitmap on a 1080 px screen gives a width of 432, a factor of 0.864 and a
			// height of 216, plus a bottom margin of 108.
			double factor = (minWidth / (double) (logoBitmap.getWidth()));
			params.width = minWidth;
			params.height = (int) (logoBitmap.getHeight() * factor);
			params.setMargins((int)(screenWidth*.05), 0, 0, params.height/2);
			imgView.setLayoutParams(params);
		}

	}// end onAttachedToWindow
	
	

	/**
	 * Flips the stored switch, then reads it back to choose which bitmap to show.
	 */
	private void toggleAutomaticUpdates() {
		helper.setOnlineSwitch(!helper.getOnlineSwitch());
		final ImageView downloadButton=(ImageView) findViewById(R.id.download_button);
		if(helper.getOnlineSwitch()==true){
			downloadButton.setImageBitmap(autoUpdateButtonOnBitmap);
		}
		else{
			downloadButton.setImageBitmap(autoUpdateButtonOffBitmap);
		}
	}


	public void toggleSettingsMenu() {
		LayoutParams layoutParams = (LayoutParams) ((RelativeLayout) findViewById(R.id.settings_layout)).getLayoutParams();
		// Any negative margin counts as hidden, including one partway through an animation, so a
		// tap while the panel is opening starts a new opening animation from the current position.
		if (layoutParams.rightMargin < 0) {
			// open:
			showAnimatedView();
		} else {
			boolean hideAnimated = true;
			// close:
			hideSettingsMenu(hideAnimated);
		}
	}

	/**
	 * A duration of 0 moves the panel at once. The hidden margin is computed the same way as in
	 * onAttachedToWindow.
	 */
	private void hideSettingsMenu(boolean hideAnimated){
		final int hideDuration;
		if (!hideAnimated) {
			hideDuration = 0;
		} else {
			hideDuration = 700;
		}
		int hiddenAnimatedViewRightMargin = -(animatedViewLayoutParams.width - buttonSize);
		animateAnimatedView(hiddenAnimatedViewRightMargin, hideDuration);
	}

	private void showAnimatedView() {
		int shownAnimatedViewRightMargin = 0;

		final int showDuration = 700;
		animateAnimatedView(shownAnimatedViewRightMargin, showDuration);

	}

	private void animateAnimatedView(int newMargin, final int duration) {
		// Starts from the current margin rather than a fixed end, so a toggle during a running
		// animation continues from where the panel is.
		// The running animation, if any, is cancelled first so only one moves the panel.
		if (animator != null) animator.cancel();
		// Animates integer margins from the current value to the target.
		animator = ValueAnimator.ofInt(animatedViewLayoutParams.rightMargin, newMargin);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame writes the margin into the shared layout params and requests a layout
				// pass, because changing the params alone does not reposition the view.
				animatedViewLayoutParams.rightMargin = (Integer) animation.getAnimatedValue();
				animatedView.requestLayout();
			}
		});
		animator.setDuration(duration);
		animator.start();
	}

}
