/*
 * Host surface the updater needs from the screen running it: view lookup, resources and strings,
 * service binding, and hooks to finish, clean up or move to the next screen.
 */
package luek.yins.updater.service;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.view.View;

public interface Updatable {

    boolean forwardIfExpired();

    void finish();

    CharSequence getText(int resId);

    Resources getResources();

    String getString(int resId);

    void cleanupOldContent();

    void forwardToNextActivityIfPossible();

    View findViewById(int resId);

    Boolean isInAppInventoryRestored();


    boolean bindService(Intent service, ServiceConnection conn, int flags);

}
