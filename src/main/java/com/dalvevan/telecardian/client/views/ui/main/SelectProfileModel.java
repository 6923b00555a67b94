/*
 * Holds the profile choice that SelectProfileFragment posts, 2 from its first layout and 1 from
 * its second; the value stays unset until one is clicked.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class SelectProfileModel extends ViewModel {
    private final MutableLiveData profileSelection = new MutableLiveData();
    public static final Companion Companion = new Companion();

    public final MutableLiveData getProfileSelection() {
        return this.profileSelection;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
