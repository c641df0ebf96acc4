/*
 * Shared base for the app's screens: onCreate sets up a fullscreen window, the storage flags, the
 * screen size in pixels and a base font size that subclasses read from the protected fields. Later
 * helpers build on that state. adjustTextScale fits header text into a share of displayWidth and
 * displayHeight, and loadWebviewContent reads a stored HTML file through the ContextHelper path
 * mapping. shapeHeader combines both to fill the header, help button and info web view, so it
 * needs a layout containing those view ids. The ContextHelper made in onCreate is released in
 * onDestroy.
 */
package com.obnolio.luek.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.FontHelper;
import com.obnolio.luek.model.Info;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.support.Config;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BaseActivity extends AppCompatActivity {
    /**
     * Product of FontHelper's down-scale factor and font base, computed once in onCreate.
     */
    protected float fontSizeBase;
    /**
     * Screen size in pixels as captured in onCreate; shapeHeader sizes the title against it.
     */
    protected int displayWidth;
    protected int displayHeight;
    protected ContextHelper helper;
    protected SharedPreferences sharedPrefForInfoPopup;

    protected boolean isSchulversion = false;

    protected boolean sdReady = false;
    protected boolean sdWriteable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Created before any helper method runs, because loadWebviewContent and onDestroy both use
        // it.
        helper = new ContextHelper(this);

        String state = Environment.getExternalStorageState();

        // When external storage is not used, or is mounted, both flags are true. A read-only mount
        // gives ready but not writeable, and any other state clears both.
        if(Config.isUsingExternalStorage && !Environment.MEDIA_MOUNTED.equals(state)) {
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                sdReady = true;
                sdWriteable = false;
            } else {
                sdWriteable = false;
                sdReady = false;
            }
        } else {
            sdWriteable = true;
            sdReady = true;
        }

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;

        // For example, a down-scale of 0.8 and a base of 20 give 16.
        fontSizeBase = FontHelper.getDownScale(this) * FontHelper.getFontBase(this);
    }
    @Override
    public void onDestroy() {
        // The helper is released before the superclass teardown.
        helper.onDestroy();
        super.onDestroy();
    }

    protected String getSomeDeviceId() {
        String androidId = Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Returns the Settings.Secure ANDROID_ID value, which may be null.
        return androidId;
    }

    /**
     * Scales the text size so the widest line and the stacked line heights fit the box, capped at
     * maxScale times the current size. A zero maxWidth or maxHeight falls back to the view's own
     * size minus padding, which is only known after layout.
     */
    protected void adjustTextScale(TextView textView, float maxScale, float maxWidth, float maxHeight) {
        final float screenWidth = ((maxWidth == 0.0f) ? textView.getWidth()-textView.getPaddingLeft()-textView.getPaddingRight() : maxWidth);
        final float screenHeight = ((maxHeight == 0.0f) ? textView.getHeight()-textView.getPaddingTop()-textView.getPaddingBottom() : maxHeight);

        String[] lines = textView.getText().toString().split("\\r?\\n");

        Paint textViewPaint = new Paint();

        textViewPaint.setTextScaleX(1.0f);
        textViewPaint.setTextSize(textView.getTextSize());

        Rect bounds = new Rect();
        float widthByText = 0.0f;
        for(String line: lines)
            widthByText = Math.max(widthByText, 1.0f * textViewPaint.measureText(line));

        // The bounds of a fixed three-character sample approximate one line's height, which is
        // then multiplied by the line count.
        textViewPaint.getTextBounds("§µ{", 0, 3, bounds);
        float lineHeightApprox = 1.0f * (bounds.bottom - bounds.top);
        lineHeightApprox *= lines.length;

        float heightByText = lineHeightApprox;

        float checkWidth = screenWidth / widthByText;
        float checkHeight = screenHeight / heightByText;

        // For example, two lines of 300px width and 40px height in a 700x100 box give 2.33 and
        // 1.25. The smaller value, 1.25, is capped at a maxScale of 1.2, so a 30px size becomes
        // 36px.
        float ratioByText = Math.min(checkWidth, checkHeight);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * Math.min(maxScale, ratioByText));
    }

    protected String loadWebviewContent(String baseDir, String filename) {
        // The file path and each image path pass through hashForLocalPath with the same "tasks/" +
        // baseDir prefix. Images are therefore resolved relative to the HTML file's directory.
        File file = new File(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + baseDir + filename));
        Document document = null;
        try {
            document = Jsoup.parse(file, "UTF-8");
            Elements media = document.select("img");
            for (Element e : media) {
                e.attr("src", "file://" + Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + baseDir + e.attr("src")));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when parsing fails with an IOException.
        return document == null ? null : document.html();
    }

    /**
     * meta must be non-null, since its information file is always queried. The help, title and web
     * view sections are each shown only when their input is present.
     */
    protected void shapeHeader(final Context context, final String path, Info meta, boolean hasHelp, String title) {
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        RelativeLayout headerBackground = (RelativeLayout) findViewById(R.id.header_background);
        headerBackground.setVisibility(View.VISIBLE);

        if(hasHelp) {
            ImageView helpButton = (ImageView) findViewById(R.id.help_button);
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, InstructionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    // The calling activity's simple name, as the menus pass it.
                    bundle.putString("caller", BaseActivity.this.getClass().getSimpleName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
        if(title != null) {
            TextView textView = (TextView) findViewById(R.id.headerText);
            textView.setVisibility(View.VISIBLE);
            textView.setText(title);

            // The title may grow to 1.2 times its size, but must fit within 70% of the screen
            // width and 10% of its height.
            adjustTextScale(textView, 1.2f, (float)(displayWidth * 0.7), (float) (displayHeight * 0.1));
        }
        if (meta.getInformationFile() != null) {
            RelativeLayout animatedView = (RelativeLayout) findViewById(R.id.animatedView);
            animatedView.setVisibility(View.VISIBLE);
            WebView webView = (WebView) findViewById(R.id.webview);

            File file = new File(path);

            // The information file name is resolved against the directory of path, then split
            // again into directory and name for loadWebviewContent.
            File informationFile = new File(file.getParent() + "/" + meta.getInformationFile());

            String html = loadWebviewContent(informationFile.getParent() + "/", informationFile.getName());

            // If loading failed, the web view keeps its previous content.
            if (html != null)
                webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
        }
    }

    /**
     * Replaces whatever fragment occupies frameId. With addBackStack, the back button restores the
     * previous fragment.
     */
    protected void setFragment(Fragment fragment, int frameId, boolean addBackStack) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(frameId, fragment);
        if(addBackStack)
            t.addToBackStack(null);
        t.commit();
    }

    /**
     * Forces the ValueAnimator duration scale to 1 when the system setting differs, and returns
     * false only if that forcing fails.
     */
    public boolean setAnimationDurationScale() {
        float durationScale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Defaults to 0 when the setting is absent, which also triggers the forced reset.
            durationScale = Settings.Global.getFloat(
                    getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 0);
        } else {
            // Before API 17 the scale is read by reflection; if that fails it is assumed to be 1,
            // and nothing is changed.
            try {
                Class clazz = Class.forName("android.animation.ValueAnimator");
                Method method = clazz.getMethod("getDurationScale");
                Object object1 = method.invoke(null);
                durationScale = ((Float)object1).floatValue();
            } catch (Throwable throwable) {
                Log.e(this.getClass().getName(), "Failed to retrieve animation duration scale in ValueAnimator.", throwable);
                durationScale = 1.0f;
            }
        }

        if (durationScale != 1.0f) {
            try {
                Method method = Class.forName("android.animation.ValueAnimator").getMethod("setDurationScale", Float.TYPE);
                method.invoke(null, 1.0f);
            } catch (Throwable throwable) {
                Log.e(this.getClass().getName(), "Failed to set animation duration scale in ValueAnimator.", throwable);
                // The dialog appears only when animations are fully off (scale 0 or below) and
                // cannot be overridden. It asks the user to enable them in the developer settings.
                if (durationScale <= 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Aktivieren Sie bitte die Animationen in den Entwicklereinstellungen des Geräts, damit die Aufgaben korrekt dargestellt werden können.").setPositiveButton("OK", null).show();
                }
                return false;
            }
        }
        return true;
    }
}
