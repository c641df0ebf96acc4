package com.obnolio.luek.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnolio.luek.helper.FontHelper;

/**
 * Skaliert das Icon auf eine aus der Schriftgröße abgeleitete Höhe und behält das Seitenverhältnis bei.
 */
public class MenuIcon extends ImageView {

    public MenuIcon(Context context) {
        super(context);
    }

    public MenuIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The measure specs from the parent are ignored; the size comes only from the font settings
     * and the drawable's aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No drawable yet, or one with no intrinsic height, takes up no space, and this also keeps
        // the division below from dividing by zero.
        if (getDrawable() == null || getDrawable().getIntrinsicHeight() == 0) {
            setMeasuredDimension(0, 0);
        } else {
            // Height is 2.5 times the scaled base font size. Example: down scale 0.8 and font base
            // 20 give round(40.0) = 40 px.
            int height = Math.round(FontHelper.getDownScale(getContext()) * 2.5f * FontHelper.getFontBase(getContext()));
            int imgHeightOrg = getDrawable().getIntrinsicHeight();
            int imgWidthOrg = getDrawable().getIntrinsicWidth();
            // Integer division truncates. Example: height 40 with a 300x200 image gives 40*300/200
            // = 60 px wide.
            int actualWith = (height * imgWidthOrg) / imgHeightOrg;
            setMeasuredDimension(actualWith, height);
        }
    }
}
