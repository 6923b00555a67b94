package com.dalvevan.telecardian.client.utils;

import android.view.ViewGroup;

/**
 * Display settings for one cell, read by TableAdapter. Null layoutParams or textSize keeps the
 * layout's own values.
 */
public final class TableItem {

    private String value;
    private int textStyle;
    private int gravity;

    private ViewGroup.LayoutParams layoutParams;
    private Float textSize;
    private boolean underline;

    public TableItem(String value, int textStyle, int gravity, ViewGroup.LayoutParams layoutParams, Float textSize, boolean underline) {
        this.value = value;
        this.textStyle = textStyle;
        this.gravity = gravity;
        this.layoutParams = layoutParams;
        this.textSize = textSize;
        this.underline = underline;
    }

    // The forms Kotlin callers use with default arguments: style 0, gravity 8388659, no params,
    // no size, no underline.
    public TableItem(String value) {
        this(value, 0);
    }

    public TableItem(String value, int textStyle) {
        this(value, textStyle, 8388659);
    }

    public TableItem(String value, int textStyle, int gravity) {
        this(value, textStyle, gravity, null, null, false);
    }

    // Default-argument constructor: each set bit of i replaces the matching argument with its default
    public TableItem(String value, int textStyle, int gravity, ViewGroup.LayoutParams layoutParams, Float textSize, boolean underline, int i, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit 1 is never checked, so value always passes through. Bits 2 to 32 restore defaults:
        // style 0, gravity 8388659, no params, no size, no underline. For example, i = 48 resets
        // size and underline only.
        this(value,
                (i & 2) != 0 ? 0 : textStyle,
                (i & 4) != 0 ? 8388659 : gravity,
                (i & 8) != 0 ? null : layoutParams,
                (i & 16) != 0 ? null : textSize,
                (i & 32) != 0 ? false : underline
        );
    }


    public int getGravity() {
        return gravity;
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public Float getTextSize() {
        return textSize;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public boolean isUnderline() {
        return underline;
    }

    public String getValue() {
        return value;
    }
}
