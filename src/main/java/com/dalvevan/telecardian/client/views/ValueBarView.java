/*
 * Draws an integer position within minValue..maxValue as an outlined rectangle plus a filled part
 * chosen by barMode: 0 fills from the left, 1 fills up from the bottom, 2 fills up or down from
 * the vertical middle. The constructor reads range, mode and starting position from styled
 * attributes. onSizeChanged caches the content size and padded edges that computeBarEnd and onDraw
 * rely on, so they hold zeros until the first size change. setPosition stores a new value and
 * requests a redraw.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvevan.telecardian.client.R;

public class ValueBarView extends View {
    private float contentWidth;
    private float contentHeight;
    private int position;

    private Paint fillPaint;
    private Paint shadowPaint;

    private int minValue;
    private int maxValue;
    private int barMode;

    /**
     * paddingRight and paddingBottom hold absolute edge coordinates (width minus right padding,
     * height minus bottom padding), not padding amounts.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;


    public ValueBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Load attributes
        initPaints();

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ValueBarView, 0, 0);

        try {
            // Attributes are read by index within the ValueBarView styleable. The defaults give a
            // range of 0..100, mode 0 and position 0.
            minValue = a.getInteger(2, 0);
            maxValue = a.getInteger(1, 100);
            barMode = a.getInteger(0, 0);
            position = a.getInteger(3, 0);
        } finally {
            a.recycle();
        }
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.graph_fill));

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        shadowPaint.setStyle(Paint.Style.STROKE);
    }

    // convert value (it should be between min and max value) to pixels
    private float computeBarEnd(int value) {
        // An unknown barMode returns 0.
        float barEnd = 0;
        switch (barMode) {
        case 0: { // horizontal bar growing from the left
            // The value is scaled into contentWidth - 5 pixels and clamped, then shifted to an x
            // coordinate. With contentWidth 105, range 0..100 and value 40, the end is 40, plus
            // paddingLeft + 2.
            barEnd = contentWidth - 5;
            barEnd = ((value - minValue) * barEnd / (maxValue - minValue));
            if (barEnd > contentWidth - 5) {
                barEnd = contentWidth - 5;
            }
            if (barEnd < 0) {
                barEnd = 0;
            }

            barEnd += (paddingLeft + 2);
            break;
        }
        case 1: { // vertical bar growing from the bottom
            barEnd = contentHeight - 5;
            // Measured from the bottom: minValue gives contentHeight - 5 and maxValue
            // gives 0. With height 105, range 0..100 and value 25 the top edge is 75 before padding.
            barEnd = (-(value - minValue) * barEnd / (maxValue - minValue) + barEnd);
            if (barEnd > contentHeight - 5) {
                barEnd = contentHeight - 5;
            }
            if (barEnd < 0) {
                barEnd = 0;
            }

            barEnd += (paddingTop + 2);
            break;
        }
        case 2: { // vertical bar growing from the middle
        // The scale is not offset by minValue, so zero sits at the middle, positive values move up
        // and negative values move down. With height 105, range -50..50 and value 25, the result
        // is -25 + 50 = 25, above the middle at 50.
        barEnd = contentHeight - 5;
        barEnd = (-value * barEnd / (maxValue - minValue) + barEnd / 2);
        if (barEnd > contentHeight - 5) {
            barEnd = contentHeight - 5;
        }
        if (barEnd < 0) {
            barEnd = 0;
        }

        barEnd += (paddingTop + 2);
        break;
        }
        }
        return barEnd;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int realTop = paddingTop;
        int realLeft = paddingLeft;
        int realRight = paddingRight;
        int realBottom = paddingBottom;

        // Draw shadow
        canvas.drawRect(realLeft, realTop, realRight, realBottom, shadowPaint);
        float barEnd = computeBarEnd(position);
        switch (barMode) {
        case 0: {
            canvas.drawRect(realLeft + 2, realTop + 2, barEnd, realBottom - 2, fillPaint);
            break;
        }
        case 1: {
            // The fill runs from the computed top edge down to just above the bottom.
            canvas.drawRect(realLeft + 2, barEnd, realRight, realBottom - 2, fillPaint);
            break;
        }
        case 2: {
            canvas.drawLine(realLeft + 2, paddingTop + contentHeight / 2, realRight - 2, paddingTop + contentHeight / 2, fillPaint);
            canvas.drawRect(realLeft + 2, paddingTop + contentHeight / 2, realRight - 2, barEnd, fillPaint);
            // The branches order the top and bottom so the rectangle spans from the smaller y to
            // the larger, whether the value lies above or below the middle.
            if (barEnd > paddingTop + contentHeight / 2) {
                canvas.drawRect(paddingLeft + 2, paddingTop + contentHeight / 2, paddingRight - 2, barEnd, fillPaint);
            } else {
                canvas.drawRect(paddingLeft + 2, barEnd, paddingRight - 2, paddingTop + contentHeight / 2, fillPaint);
            }
            break;
        }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // This local sums left and right padding, so contentWidth is the width between them. It
        // shadows the field, which is why the fields are set through this below.
        int paddingLeft = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        contentWidth = w - paddingLeft;
        contentHeight = h - paddingVertical;

        this.paddingLeft = getPaddingLeft();
        this.paddingTop = getPaddingTop();
        this.paddingRight = w - getPaddingRight();
        this.paddingBottom = h - getPaddingBottom();
    }

    /**
     * The value is not clamped here; computeBarEnd clamps the resulting pixels. invalidate
     * schedules onDraw.
     */
    public void setPosition(int capacity) {
        this.position = capacity;
        invalidate();
    }
}
