package com.obnolio.luek.view;

import android.view.View;
import android.widget.ImageView;

/**
 * A tile marked as seen on the running band, together with the mark icon placed over it.
 */
public class BandElement {

    private ImageView icon;
    private View view;

    /**
     * Keeps the tile and its mark icon together so both can be reached from one element.
     */
    public BandElement(ImageView icon, View view) {
        this.icon = icon;
        this.view = view;
    }

    public ImageView getIcon() {
        return icon;
    }

    public View getView() {
        return view;
    }
}
