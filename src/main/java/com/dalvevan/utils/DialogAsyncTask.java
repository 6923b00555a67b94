/*
 * Runs a background job while a non-cancelable progress dialog is shown, then hands the result
 * back on the UI thread. onPreExecute adds a retained headless fragment and shows the dialog under
 * the tag "dialog". doInBackground stores any exception instead of throwing it. onPostExecute
 * dismisses the dialog through the activity that the fragment is now attached to, calls onSuccess,
 * and then calls onError if an exception was stored. The activity and the fragment are held only
 * through weak references.
 */
package com.dalvevan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.dalvevan.telecardian.client.R;

public abstract class DialogAsyncTask extends AsyncTask {

    private final String title;
    private final String message;
    private WeakReference activityRef;
    private WeakReference fragmentRef;
    private Exception exception;

    public DialogAsyncTask(Activity activity, String title, String message) {
        super();
        activityRef = new WeakReference(activity);
        this.title = title;
        this.message = message;
    }

    /**
     * Goes through the retained fragment rather than activityRef, so it finds the activity the
     * fragment is attached to now. It returns null once the fragment is gone or detached, and it
     * needs onPreExecute to have set fragmentRef.
     */
    protected Activity getActivity2() {
        RetainedTaskFragment f = (RetainedTaskFragment) fragmentRef.get();
        return f == null ? null : f.getActivity();
    }

    protected abstract Object runInBackground(Object... objectArr) throws IOException;
    protected abstract void onSuccess(Object result);

    protected void onError(Exception e) {
        if (getActivity2() != null) {
            Toast.makeText(getActivity2(), title + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        e.printStackTrace();
    }

    protected final Object doInBackground(Object[] objectArr) {
        try {
            return runInBackground(objectArr);
        } catch (Exception e) {
            // The exception is kept for onPostExecute, and the null returned here becomes the
            // value passed to onSuccess.
            exception = e;
            return null;
        }
    }

    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        Activity activity = getActivity2();
        if (activity != null) {
            // The dialog is looked up by tag rather than held directly, so the instance shown in
            // the current activity is the one found.
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
            if (f != null) {
                f.dismiss();
            }
        }
        onSuccess(obj);
        if (exception != null) {
            onError(exception);
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
        FragmentManager manager = ((Activity) activityRef.get()).getFragmentManager();

        RetainedTaskFragment f = new RetainedTaskFragment();
        fragmentRef = new WeakReference(f);
        manager.beginTransaction().add(f, "dialog_fragment").commit();

        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);

        dialog.show(manager, "dialog");
    }

    public static class ProgressDialogFragment extends DialogFragment {
        public ProgressDialogFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            return ProgressDialog.show(getActivity(), getArguments().getString("title"), message);
        }
    }

    public static class RetainedTaskFragment extends Fragment {
        public RetainedTaskFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
