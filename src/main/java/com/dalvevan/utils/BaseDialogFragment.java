/*
 * Routes a dialog's result back to whoever asked for it. The caller puts the request code in the
 * arguments and may set a target fragment. sendResult prefers the target and falls back to the
 * host activity.
 */
package com.dalvevan.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A dialog that returns a result under the request code of its "REQUEST_CODE" argument: to the
 * fragment set with setResultTarget (its onActivityResult), else to a host activity that is a
 * ResultListener.
 */
public class BaseDialogFragment extends DialogFragment {

    public interface ResultListener {
        void onHelperResult(int requestCode, int resultCode, Intent data);
    }

    @SuppressWarnings("deprecation")
    public void setResultTarget(Fragment target) {
        // The request code given here is unused; sendResult reads the real one from the arguments.
        setTargetFragment(target, 0);
    }

    @SuppressWarnings("deprecation")
    public void sendResult(int resultCode, Intent data) {
        Bundle args = getArguments();
        // With no arguments, or no REQUEST_CODE in them, the code is 0.
        int requestCode = args != null ? args.getInt("REQUEST_CODE") : 0;
        // When there is neither a target nor a ResultListener host, the result is dropped.
        Fragment target = getTargetFragment();
        if (target != null)
            target.onActivityResult(requestCode, resultCode, data);
        else if (getActivity() instanceof ResultListener)
            ((ResultListener) getActivity()).onHelperResult(requestCode, resultCode, data);
    }
}
