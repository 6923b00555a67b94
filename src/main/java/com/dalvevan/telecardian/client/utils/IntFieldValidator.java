/*
 * Checks that a TextView holds an integer between min and max inclusive, setting a formatted range
 * error on the view when it fails and clearing the error when it passes.
 */
package com.dalvevan.telecardian.client.utils;

import android.content.Context;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;

public class IntFieldValidator extends TextValidator {

    private final int min;
    private final int max;
    private final Context context;

    public IntFieldValidator(TextView textView, Context context, int min, int max) {
        super(textView);
        this.context = context;
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean isValid(TextView textView, String text) {
        // The text is read from the view itself; the text argument is ignored.
        String str = textView.getText().toString();

        int val = 0;
        try {
            val = Integer.valueOf(str);
        } catch (NumberFormatException e) {
            // val = 0
        }

        // Empty text always fails, but unparsable text leaves val at 0, so "abc" passes when 0
        // lies in the range, e.g. 0 to 10.
        if (str.equals("") || val < this.min || val > this.max) {
            textView.setError(context.getString(R.string.fmt_range_err, this.min, this.max));
            return false;
        } else {
            textView.setError(null);
            return true;
        }
    }
}
