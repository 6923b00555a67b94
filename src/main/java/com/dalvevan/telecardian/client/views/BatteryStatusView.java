/*
 * Custom view that draws a battery gauge: a coloured fill proportional to the level, a battery
 * outline drawable and an optional charge overlay on top, and a one-letter label centred in the
 * content area. The constructor reads the limits, orientation, type and level from XML attributes.
 * onSizeChanged then derives the padded content rectangle and the label's size and position, and
 * onDraw uses those cached values. Setters skip work when the value is unchanged, so each guard
 * depends on the field's starting value.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;

public class BatteryStatusView extends View {
    private Paint fillPaint;
    private Paint accentPaint;
    private Paint textPaint;

    private int top;
    private int bottom;
    private int left;
    private int right;
    private int type;

    private float textX;
    private float textY;


    private int level;
    private int minLevel;
    private int maxLevel;
    // 0 - horizontal, 1 - vertical
    private int orientation = -1;
    private boolean charging;
    private Drawable batteryDrawable;
    private Drawable chargeDrawable;
    private float width;
    private float height;
    private String label = "";

    /**
     * Colour depends only on the raw level: 10 or below gives the critically low colour, so 10 is
     * critical and 11 is not.
     */
    private int levelColor(final int level) {
        return (level <= 10) ? ContextCompat.getColor(getContext(), R.color.critically_low_battery) : ContextCompat.getColor(getContext(), R.color.low_battery);
    }

    public BatteryStatusView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        // The indices are positions in the BatteryStatusView styleable array; the limits are read
        // first so they are in place before setLevel.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BatteryStatusView, 0, 0);
        try {
            minLevel = a.getInteger(4, 0);
            maxLevel = a.getInteger(3, 100);
            // orientation starts at -1, so this call is never skipped by the equality guard and
            // loads the drawables when the value is 0 or 1.
            setOrientation(a.getInteger(0, 0));
            // type starts at 0, so type 0 is skipped here and the label stays empty until
            // onSizeChanged runs updateLabel.
            setType(a.getInteger(1, 0));
            // level starts at 0, so an XML level of 0 returns early in setLevel and the fill keeps
            // the colour set in initPaints.
            setLevel(a.getInteger(2, 0));
        } finally {
            a.recycle();
        }
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.low_battery));
        accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setColor(ContextCompat.getColor(getContext(), R.color.empty_battery));
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
    }

    @Override
    public int getBaseline() {
        return getHeight() - getPaddingBottom();
    }

    /**
     * Maps a level to a pixel position clamped to the content area. Vertical, with height 100,
     * limits 0..100 and level 30: -30*100/100+100 = 70, so the fill starts 70 px below top and
     * grows upward as the level rises. Horizontal, with width 200, the same level gives 60 px
     * right of left. Orientation -1 or any other value yields 0.
     */
    private float computeFillPosition(final int batteryLevel) {
        float position = 0;
        switch (orientation) {
            default:
            case -1:
                break;
            case 1: // vertical
                position = -batteryLevel * height / (maxLevel - minLevel) + height;
                position = position > height ? height : position;
                position = position < 0 ? 0 : position;
                position += top;
                break;
            case 0: // horizontal
                position = batteryLevel * width / (maxLevel - minLevel);
                position = position > width ? width : position;
                position = position < 0 ? 0 : position;
                position += left;
                break;
        }
        return position;
    }

    private void refresh() {
    }

    /**
     * Text size follows the content height when horizontal and the content width when vertical;
     * any type other than 0 gets the same letter as type 1.
     */
    private void updateLabel() {
        switch (orientation) {
            case 0: // horizontal
                textPaint.setTextSize(height);
                break;
            case 1: // vertical
                textPaint.setTextSize(width);
                break;
        }

        switch (type) {
            case 0:
                label = "A";
                break;
            case 1:
                label = "B";
                break;
            default:
                label = "B";
                break;
        }

        // Only the first character is measured, which covers the whole label because it is always
        // one letter. Subtracting the bounds' centre centres the glyph: with content from 0 to 100
        // and bounds from -70 to 0, exactCenterY is -35, so the baseline lands at 50+35 = 85.
        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, 1, textBounds);
        textX = (left + right) / 2f - textBounds.exactCenterX();
        textY = (top + bottom) / 2f - textBounds.exactCenterY();

    }

    private void updateFillColor() {
        int color = levelColor(level);
        fillPaint.setColor(color);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Vertical draws the fill below fillPosition and the empty-battery accent above it;
        // horizontal draws only the fill from left.
        float fillPosition = computeFillPosition(level);
        switch (orientation) {
            case 1: // vertical
                canvas.drawRect(left, fillPosition, right, bottom, fillPaint);
                canvas.drawRect(left, top, right, fillPosition, accentPaint);
                break;
            case 0: // horizontal
                canvas.drawRect(left, top, fillPosition, bottom, fillPaint);
                break;
            default:
                break;
        }

        // The outline and charge drawables cover the whole view, padding included, and are drawn
        // after the fill so they frame it; they exist only once setOrientation has received 0 or
        // 1.
        batteryDrawable.setBounds(0, 0, getWidth(), getHeight());
        batteryDrawable.draw(canvas);
        if (charging) {
            chargeDrawable.setBounds(0, 0, getWidth(), getHeight());
            chargeDrawable.draw(canvas);
        }
        canvas.drawText(label, textX, textY, textPaint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached bounds feed computeFillPosition, updateLabel and onDraw; updateLabel reruns
        // because the text size depends on the new dimensions.
        float wPadding = getPaddingLeft() + getPaddingRight();
        float hPadding = getPaddingTop() + getPaddingBottom();
        width = w - wPadding;
        height = h - hPadding;
        left = getPaddingLeft();
        top = getPaddingTop();
        right = w - getPaddingRight();
        bottom = h - getPaddingBottom();
        updateLabel();
    }

    public void setCharged(final boolean charged) {
        if (charged == charging) {
            return;
        }
        charging = charged;
        refresh();
        invalidate();
    }

    public void setLevel(final int level) {
        if (level == this.level) {
            return;
        }
        this.level = level;
        updateFillColor();
        invalidate();
    }

    public void setOrientation(final int orientation) {
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        int sdkVersion = Build.VERSION.SDK_INT;
        switch (orientation) {
            case 0: // horizontal
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    batteryDrawable = getResources().getDrawable(R.drawable.horizontal_battery, null);
                    chargeDrawable = getResources().getDrawable(R.drawable.horizontal_battery_charge, null);
                } else {
                    batteryDrawable = getResources().getDrawable(R.drawable.horizontal_battery);
                    chargeDrawable = getResources().getDrawable(R.drawable.horizontal_battery_charge);
                }
                break;
            case 1: // vertical
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    batteryDrawable = getResources().getDrawable(R.drawable.vertical_battery, null);
                    chargeDrawable = getResources().getDrawable(R.drawable.vertical_battery_charge, null);
                } else {
                    batteryDrawable = getResources().getDrawable(R.drawable.vertical_battery);
                    chargeDrawable = getResources().getDrawable(R.drawable.vertical_battery_charge);
                }
                break;
            default:
                break;
        }
        refresh();
    }

    public void setType(final int type) {
        if (this.type == type) {
            return;
        }
        this.type = type;
        refresh();
        updateLabel();
        invalidate();
    }
}
