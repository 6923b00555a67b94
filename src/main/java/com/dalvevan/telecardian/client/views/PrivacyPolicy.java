/*
 * Builds, shows and returns a full-screen dialog that renders the bundled privacy policy HTML
 * asset in a WebView, with a single OK button. Web and mail links inside the page are handed to
 * other apps through intents, while any other link keeps loading inside the WebView.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvevan.telecardian.client.R;

public class PrivacyPolicy {
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The returned dialog is already showing, so callers do not need to call show(). The activity
     * is also captured to start the mail intent.
     */
    public static AlertDialog createDialog(Activity activity){
        // 1. Instantiate an AlertDialog.Builder with its constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // 2. Chain together various setter methods to set the dialog characteristics.
        builder.setTitle(activity.getString(R.string.privacy_policy_lable));

        WebView wv = new WebView(activity);
        wv.loadUrl("file:///android_asset/" + activity.getString(R.string.privacy_policy_file));
        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true marks the link as handled, so the WebView does not navigate to it
                // itself. A null URL or any other scheme falls through to false and loads in
                // place.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                else if (url != null && url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        builder.setView(wv);

        builder.setPositiveButton(activity.getString(R.string.OK), PrivacyPolicy::dismissDialog);

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
        // The window is resized after show() so the dialog fills the screen instead of keeping its
        // default size.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
}
