/*
 * Base AsyncTask for network work that reports to a ProgressCallback2. The constructor hands the
 * task to the callback as its Cancelable. checkConnectivity reports code -2 through the callback
 * and returns false when no usable network is up. onProgressUpdate forwards published progress,
 * adding the stored error's message once error is set. onPostExecute reports -1 if error is set,
 * then any non-null result, then onFinished. Without a callback every report is skipped and
 * connectivity counts as present.
 */
package com.dalvevan.telecardian.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

public abstract class NetworkTask<Params, Result> extends AsyncTask<Params, Integer, Result> implements Cancelable {

    protected com.dalvevan.utils.ProgressCallback2 callback;
    protected Exception error;

    public NetworkTask(com.dalvevan.utils.ProgressCallback2 callback) {
        if (callback != null)
            callback.setCancelable(this);

        setCallback(callback);
    }

    /**
     * On API 23 and up the active network counts only if it has cellular, Wi-Fi, Bluetooth or
     * Ethernet transport; older versions rely on the active NetworkInfo's connected flag.
     */
    private Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null)
                return false;
            NetworkCapabilities nw = connectivityManager.getNetworkCapabilities(network);
            if (nw == null)
                return false;

            return  nw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    nw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    nw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                    nw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        }
        else
        {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    private void setCallback(com.dalvevan.utils.ProgressCallback2 callback) {
        this.callback = callback;
    }

    /**
     * First step to check connectivity
     *
     * @return connectivity state
     */
    protected boolean checkConnectivity() {
        // First step to check connectivity
        if (callback == null)
            return true;
        // Without a context the check cannot run, so the task is treated as connected.
        Context context = callback.getContext();
        if (context != null) {
            boolean netAvailable = NetworkTask.this.isNetworkAvailable(context);
            if (!netAvailable) {
                // -2 is the code sent to the callback for no network, after which the method
                // returns false.
                callback.onProgress(-2, 0, null);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The first value is the progress code and the optional second is its detail, 0 when
        // absent.
        if (callback != null && values != null)
            if (values.length > 0)
                callback.onProgress(values[0], values.length > 1 ? values[1] : 0,
                    error != null ? error.getMessage() : null);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callback != null) {
            // -1 is sent before the result, so a task with both an error and a result still
            // delivers the result, and onFinished always follows.
            if (error != null)
                callback.onProgress(-1, 0, null);
            if (result != null)
                callback.onResult(result);
            callback.onFinished();
        }
    }

    @Override
    protected void onCancelled(Result result) {
    }
}
