/*
 * Draws evenly spaced horizontal rules across the padded content area whenever the text is empty
 * or only whitespace, then lets normal text drawing run on top.
 */
package com.dalvevan.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// TextView that draws ruled lines across its area while it has no text
public class LinedTextView extends AppCompatTextView {

    /**
     * Field initializers run after the super constructor returns, so getContext() already returns
     * the view's context here.
     */
    private final Context context = getContext();
    private final Paint linePaint;

    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);   // invoke the super class constructor

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(dpToPx(0.2f));
    }

    private float dpToPx(float f) {
        return FileUtils.dpToPx(context, f);
    }

    @Override
    protected void onDraw(Canvas c) {

        if (getText().toString().trim().equals("")) {
            int h = getLineHeight();
            // Integer division drops a partial row, e.g. height 500, paddings 20 and 20, line
            // height 40 gives 460 / 40 = 11 rules.
            int lineCount = (getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom()) / h;
            for (int i = 0; i < lineCount; i++) {
                // Each rule sits at the bottom of row i, so the first lies one line height below
                // the top padding.
                c.drawLine(getCompoundPaddingLeft(), getExtendedPaddingTop() + (i + 1) * h,
                        getWidth() - getCompoundPaddingRight(), getExtendedPaddingTop() + (i + 1) * h, linePaint);
            }
        }

        // Called after the rules so any hint or text is drawn over them.
        super.onDraw(c);
    }
}
