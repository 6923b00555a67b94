/*
 * Builds and shows a full-screen licence dialog whose body is a WebView loading a page from the
 * app's assets. Web links open outside the app and mailto links open a mail app. In mandatory mode
 * the dialog cannot be dismissed without a choice: accepting stores a flag in private preferences,
 * and declining ends the process.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvevan.telecardian.client.R;

/**
 * Лицензионное соглашение.
 */
public class LicenceAgreement {

    /**
     * Returns the dialog already shown, so callers need not call show() again; mandatory chooses
     * between accept/decline buttons and a single OK button.
     */
    public static AlertDialog createLicenceDialog(final Activity activity, boolean mandatory) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.licence));

        // Create a WebView programmatically
        try {
            WebView wv = new WebView(activity);
            wv.loadUrl("file:///android_asset/" + activity.getString(R.string.licence_html_path));
            // Returning true for http, https and mailto URLs keeps them out of the WebView, while
            // any other URL returns false and loads inside it.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else if (url != null && url.startsWith("mailto:")) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        activity.startActivity(emailIntent);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            builder.setView(wv);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (mandatory) {
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.accept), (dialog, id) -> {
                // Readers of the flag must use this exact file name and key, including the
                // licence/license spelling difference.
                SharedPreferences pref = activity.getSharedPreferences("LicenceAgreement", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("licenseAgreementAccepted", true);
                editor.apply();

                dialog.dismiss();
            });
            builder.setNegativeButton(activity.getString(R.string.decline), (dialog, id) -> {
                dialog.dismiss();
                activity.finish();
                // After dismissing and finishing the activity, System.exit ends the whole process,
                // not just this screen.
                System.exit(0);
            });
        } else {
            builder.setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
        }

        final AlertDialog alert = builder.create();
        // Blocks outside taps so the user must press one of the two buttons.
        if (mandatory) {
            alert.setCanceledOnTouchOutside(false);
        }
        alert.show();
        // Resizing after show() makes the dialog fill the screen's width and height.
        final Window window = alert.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        return alert;
    }
}
