/*
 * Text view for menu labels whose size comes from the font helper and is set in raw pixels.
 */
package com.obnolio.luek.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.obnolio.luek.helper.FontHelper;

/**
 * Setzt die Schriftgröße in Pixeln anhand der Basisschriftgröße und des Verkleinerungsfaktors.
 */
public class MenuTextView extends TextView {

    public MenuTextView(Context context) {
        super(context);
        init();
    }

    public MenuTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MenuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs after super in every constructor, so it overrides any textSize given in XML attributes;
     * COMPLEX_UNIT_PX keeps the product from being scaled again by screen density.
     */
    private void init() {
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontHelper.getDownScale(getContext()) * FontHelper.getFontBase(getContext()));
    }

}
