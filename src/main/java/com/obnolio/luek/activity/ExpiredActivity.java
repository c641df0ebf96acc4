/*
 * Shows an expiry notice: onCreate sets a decoded background image, and the first window focus
 * change adds a transparent WebView with the expired text, with its version placeholder filled in,
 * sized from the root layout. The sizing waits for focus because a view's width and height are
 * zero until layout has run. The populated flag keeps that to a single pass, and slide transitions
 * are overridden on create and on pause.
 */
package com.obnolio.luek.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.helper.DisplayMetricsHelper;
import com.obnolio.luek.helper.FontHelper;
import com.obnolio.luek.support.Appconfig;

public class ExpiredActivity extends Activity {
	/**
	 * Set on the first focus change, whether focus was gained or lost, so the WebView is added
	 * once and not again each time the window regains focus.
	 */
	private boolean populated = false;

	@Override
	protected void onPause() {
		
		// overwrite animation
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		super.onPause();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// overwrite animation
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		setContentView(R.layout.expired);
		
		ImageView backgroundImageView = (ImageView) findViewById(R.id.expired_bg);
		Bitmap bitmap = BitmapHelper.decodeBitmapWithReasonableOptions(R.drawable.bg_welcome, getResources());
		backgroundImageView.setImageBitmap(bitmap);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!populated) {
			populated = true;

			// calculate screen metrics
			RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.expiredRelativelayout);

			float fontScale =1;
			float downScale = FontHelper.getDownScale(ExpiredActivity.this, 0.10f, 3f);
			// With fontScale fixed at 1 below, this product is the size handed on to pxToDp,
			// truncated to an int.
			float fontSize = (1.0f * downScale) * FontHelper.getFontBase(ExpiredActivity.this);

			WebView expiredText = new WebView(ExpiredActivity.this);

			expiredText.setBackgroundColor(Color.TRANSPARENT);
			expiredText.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			// The string resource is loaded as HTML after each "#version#" is replaced by
			// Appconfig.VERSION_NAME.
			expiredText.loadData(getString(R.string.expired).replace("#version#", Appconfig.VERSION_NAME), "text/html",
					null);
			
			float scaledDensity =  getApplicationContext().getResources().getDisplayMetrics().density;
			int defaultFontSize =  DisplayMetricsHelper.pxToDp(scaledDensity,  Float.valueOf(fontScale * fontSize).intValue());  
			expiredText.getSettings().setDefaultFontSize(defaultFontSize);

			// For a 1000x2000 layout the view is 800x1200 with 100 left and right margins and a
			// 100 top margin, so it spans the width exactly.
			int imageWidth = (int) (layout1.getWidth() * 0.8);
			int imageHeight = (int) (layout1.getHeight() * 0.6);

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			params1.leftMargin = layout1.getWidth() / 10;
			params1.rightMargin = layout1.getWidth() / 10;
			params1.topMargin = (int) (layout1.getHeight() * 0.05);
			params1.bottomMargin = layout1.getHeight() / 10;

			layout1.addView(expiredText, params1);

		}
	}
	
	 @Override
	    public void onBackPressed() {
		 this.finish();
		 super.onBackPressed();
	    }

}
