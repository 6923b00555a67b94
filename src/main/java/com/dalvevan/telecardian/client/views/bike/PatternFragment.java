/*
 * Abstract fragment base for bike patterns that is also FileUtils.Validatable; subclasses must
 * supply getPattern and may override the empty setTimeValue and applyDefaults hooks.
 */
package com.dalvevan.telecardian.client.views.bike;

import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.utils.FileUtils;

public abstract class PatternFragment extends Fragment implements FileUtils.Validatable {

    public abstract BikeProtocolPattern getPattern();

    void setTimeValue(int hours, int minutes, int seconds, int milliseconds) {
    }

    public void applyDefaults() {
    }
}
