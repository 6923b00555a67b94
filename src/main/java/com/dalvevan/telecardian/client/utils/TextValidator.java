/*
 * A TextWatcher that reruns validation after each edit of its TextView. afterTextChanged calls
 * validate, which passes the current text to the subclass's isValid and then decides the result by
 * whether the view shows an error. The boolean from isValid is ignored, so subclasses signal
 * failure by setting an error on the view. If a ScrollView was given and the view with the error
 * is off-screen, validate scrolls it into view.
 */
package com.dalvevan.telecardian.client.utils;

import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class TextValidator implements TextWatcher {
    private final TextView textView;
    /**
     * Left null by the one-argument constructor; validate then skips scrolling, and
     * isVisibleInScrollView must not be called.
     */
    private ScrollView scrollView;

    public TextValidator(TextView textView, ScrollView scrollView) {
        this.textView = textView;
        this.scrollView = scrollView;
    }

    public TextValidator(TextView textView) {
        this.textView = textView;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        this.validate();
    }

    public abstract boolean isValid(TextView textView, String text);

    // Returns true when the view shows an error after validation
    public boolean validate() {
        String text = textView.getText().toString();
        // Only the error that isValid leaves on the view matters; the return value is discarded.
        isValid(textView, text);
        if (scrollView != null && textView.getError() != null && !isVisibleInScrollView()) {
            scrollView.smoothScrollTo(0, textView.getTop());
        }
        boolean result = (textView.getError() != null);
        return result;
    }

    public boolean isVisibleInScrollView() {
        final Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        // The bounds filled from the ScrollView are overwritten by this call. The result is true
        // when any part of the text view is visible.
        if (textView.getLocalVisibleRect(scrollBounds)) {
            return true;
        } else {
            return false;
        }
    }

}
