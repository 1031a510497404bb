/*
 * Draws the bar's whole-number percentage, centred in black, on top of the normal horizontal
 * progress bar.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with its percentage written in its middle.
 */
public class PercentageProgressBar extends ProgressBar {

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PercentageProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style is passed as the default style attribute.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is 12 scaled pixels.
        mTextPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer percentage, for example 37 of 200 gives 18; a max of 0 shows 0 instead of
        // dividing by zero.
        int percent = getMax() == 0 ? 0 : getProgress() * 100 / getMax();
        // The ascent is negative and the descent positive, so moving the baseline by half their
        // sum centres the text vertically.
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(percent + "%", getWidth() / 2f, y, mTextPaint);
    }
}
