package com.obnolio.luek.view;

import android.view.View;

/**
 * This is the onclick Listener that is used in the AMButton.
 *
 */
public interface AMButtonOnClickListener {

    /**
     * Called only when the touch ends on the button without an ACTION_OUTSIDE in between.
     */
    public void OnClick(View v);
}
