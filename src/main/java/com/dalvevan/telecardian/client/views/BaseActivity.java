/*
 * Base activity that lets a screen intercept the back button, opens the app's store page, and
 * listens for local "SERVICE_MESSAGE" broadcasts only between onResume and onPause. A broadcast
 * can carry a "MESSAGE" text, shown as a toast, and a "CODE". The receiver cancels any earlier
 * toast first, so toasts replace each other instead of queueing. The dialogShowing flag, cleared
 * by the dialog's dismiss listener, keeps at most one store dialog on screen.
 */
package com.dalvevan.telecardian.client.views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.utils.AppUtils;

abstract public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Optional hook: when handleBackPress returns true the press is consumed, and when it returns
     * false the default back behaviour still runs.
     */
    private OnBackPressedListener backPressedListener;
    private boolean dialogShowing;

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListener = listener;
    }
    private Toast toast;

    public interface OnBackPressedListener {
        boolean handleBackPress();
    }

    public BaseActivity() {
    }

    public BaseActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    public Context getActivityContext() {
        return this;
    }

    /**
     * Tries the market: scheme first; if no installed app handles it, falls back to the web
     * listing for the same package name.
     */
    public void openStoreListing() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressedListener != null) {
            if (!backPressedListener.handleBackPress()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        private void openStore(DialogInterface dialog, int which) {
            openStoreListing();
        }

        private void onDialogDismissed(DialogInterface dialog) {
            dialogShowing = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every broadcast, so even one carrying only a CODE cancels the toast still
            // on screen.
            if (toast != null) {
                toast.cancel();
            }
            if (intent.hasExtra("MESSAGE")) {
                String message = intent.getStringExtra("MESSAGE");
                toast = AppUtils.showToast(BaseActivity.this, message);
            }
            // Code 1 offers to open the app's store page, once per shown dialog
            if (intent.hasExtra("CODE") && intent.getIntExtra("CODE", 0) == 1) {
                if (dialogShowing) {
                    return;
                }
                dialogShowing = true;
                // Either button, back or an outside tap ends in the dismiss listener, which clears
                // dialogShowing so a later broadcast can show the dialog again.
                new AlertDialog.Builder(BaseActivity.this)
                        .setMessage(R.string.text_api_version_mismatch)
                        .setPositiveButton(R.string.action_open_store, (dialog, which) -> openStore(dialog, which))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(dialog -> onDialogDismissed(dialog))
                        .show();
            }

        }

    };

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so broadcasts sent while the activity is in the
        // background are not handled here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("SERVICE_MESSAGE"));
    }

}
