/*
 * Shows an error screen whose title and text are string resource IDs passed as the "errorTitle"
 * and "errorText" extras, plus an optional "path" line. Before that it sets the shared storage
 * root and version name. When the extras are missing it finishes and reports through YF. The exit
 * button, the back key and any menu item all just finish.
 */
package com.obnolio.luek.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.support.Appconfig;

import java.io.File;

import luek.yins.updater.support.Config;
import luek.yins.updater.support.YF;

public class ErrorActivity extends Activity {

  private static final String TAG = "ErrorActivity";

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.error, menu);
      // The home button works as Up, and onOptionsItemSelected finishes on any item, so it closes
      // the screen.
      getActionBar().setHomeButtonEnabled(true);
      getActionBar().setDisplayHomeAsUpEnabled(true);
      return true;
  }

  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      //make sure the storage config and version name are set up
      try {
          File externalFileDir;

          // External storage is used only when it is mounted for writing. Otherwise the internal
          // files directory is used and the external-storage flag is cleared.
          if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
              // /mnt/sdcard/Android/data/?/files/
              externalFileDir = getExternalFilesDir(null);
          } else {
              Config.isUsingExternalStorage = false;
              // /data/data/?/files/
              externalFileDir = getFilesDir();
          }
          Config.STORAGE_ROOT = externalFileDir.getAbsolutePath() + "/";

          Appconfig.VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (Exception e1) {
          e1.printStackTrace();
      }

      Bundle intentExtras = getIntent().getExtras();
      // Bundle.getInt returns 0 for an absent key, so a missing ID and a zero ID both end the
      // screen and send a report with the base URL.
      if (intentExtras == null || intentExtras.getInt("errorTitle") == 0
          || intentExtras.getInt("errorText") == 0) {
          finish();
          YF.sendOrPostError(TAG + "\nNo Intent Bundle / Text / Description in " + TAG, Appconfig
              .getBaseUrl());
      } else {
          overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

          setContentView(R.layout.error);

          Button errorExitButton = (Button) findViewById(R.id.errorExitButton);
          errorExitButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  finish();
              }
          });

          TextView errorTitle = (TextView) findViewById(R.id.errorTitle);
          TextView errorText = (TextView) findViewById(R.id.errorText);
          TextView errorAdd = (TextView) findViewById(R.id.errorAdd);

          ImageView errorBg = (ImageView) findViewById(R.id.errorBg);
          // The background comes from a bundled drawable rather than STORAGE_ROOT, so it loads
          // even when storage is the cause of the error.
          Bitmap errorBgBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(R.drawable.bg_error,
                  this.getResources());
          errorBg.setImageBitmap(errorBgBitmap);

          this.setTitle(R.string.err_titlebar);

          errorTitle.setText(getString(intentExtras.getInt("errorTitle")));
          errorText.setText(getString(intentExtras.getInt("errorText")));

          // The optional extra text fills the extra line below the error text, and without it that
          // line keeps its layout default.
          if (intentExtras.containsKey("path")) {
              errorAdd.setText(intentExtras.getString("path"));
          }
      }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      finish();
      return true;
  }

  @Override
  public void onBackPressed() {
      finish();
      super.onBackPressed();
  }

}
