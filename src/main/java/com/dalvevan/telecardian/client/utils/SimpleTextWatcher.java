/*
 * Leaves beforeTextChanged and afterTextChanged empty, so a subclass only has to implement
 * onTextChanged.
 */
package com.dalvevan.telecardian.client.utils;

import android.text.Editable;
import android.text.TextWatcher;

abstract public class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
