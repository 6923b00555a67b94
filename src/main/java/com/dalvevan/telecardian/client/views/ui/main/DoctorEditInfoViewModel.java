/*
 * Holds two LiveData values the doctor edit screen sets: finished becomes true when editing ends,
 * and savedUri carries the saved entry's URI as a string.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class DoctorEditInfoViewModel extends ViewModel {
    private final MutableLiveData<Boolean> finished = new MutableLiveData<>();
    private final MutableLiveData<String> savedUri = new MutableLiveData<>();

    public final MutableLiveData<Boolean> getFinished() {
        return finished;
    }

    public final MutableLiveData<String> getSavedUri() {
        return savedUri;
    }
}
