package com.dalvevan.telecardian.client.views.bike;

import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.utils.FileUtils;

/**
 * Base for the pattern forms. Subclasses supply the builder and may override the two no-op hooks.
 */
public abstract class PatternFragment extends Fragment implements FileUtils.Validatable {

    public abstract BikeProtocolPattern getPattern();

    void setTimeValue(int age, int gender, int height, int weight) {
    }

    /**
     * Recommended maximum load in watts for the patient: 3 W/kg for men (gender 1), 2.5 W/kg
     * otherwise, less 1% a year over 30. Height is not used.
     */
    static int recommendedPower(int age, int gender, int height, int weight) {
        float power = weight * (gender == 1 ? 3f : 2.5f);
        return Math.round(age > 30 ? power * (130 - age) / 100f : power);
    }

    public void applyDefaults() {
    }
}
