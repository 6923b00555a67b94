/*
 * Carries the accepted flag that LicenceAgreementFragment sets to true when its first button is
 * pressed.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class LicenceAgreementViewModel extends ViewModel {
    private final MutableLiveData accepted = new MutableLiveData();

    public final MutableLiveData getAccepted() {
        return this.accepted;
    }
}
