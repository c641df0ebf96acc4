/*
 * Draws a string centred on top of what the progress bar itself draws. The setters store the text,
 * or a size converted from sp to pixels, and then call postInvalidate, so they may be called off
 * the UI thread. setText and onDraw are synchronized on the view, so the text cannot change
 * between being measured and being drawn.
 */
package luek.yins.updater.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that draws a line of text centred over the bar.
 */
public class TextProgressBar extends ProgressBar {

    /**
     * Never null: setText maps null to "", so onDraw can always call length and measure on it.
     */
    private String text = "";
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(Color.BLACK);
        setTextSize(14);
    }

    public synchronized void setText(String text) {
        this.text = text == null ? "" : text;
        postInvalidate();
    }

    /**
     * Text size in sp.
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float x = (getWidth() - textPaint.measureText(text)) / 2f;
        // Puts the middle of the glyph bounds on the view's middle, because exactCenterY is
        // measured from the baseline. For example, height 40 with bounds from -20 to 0 gives a
        // centre of -10, so y = 20 + 10 = 30, and the glyphs span 10 to 30.
        float y = getHeight() / 2f - bounds.exactCenterY();
        canvas.drawText(text, x, y, textPaint);
    }
}
