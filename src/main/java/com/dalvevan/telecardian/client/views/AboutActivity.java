/*
 * Shows the about screen. It reads an HTML asset, named by a string resource, into one string. It
 * then swaps the %VERSION% placeholder for the installed package's version name and renders the
 * page in a WebView.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.dalvevan.telecardian.client.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends BaseActivity {
    /**
     * Lines are joined with '\n' between them and none after the last, so "a\nb\n" comes back as
     * "a\nb". An IOException while opening or reading is logged and yields the empty string. The
     * reader is closed in the finally block either way.
     */
    private String readAsset(Context context, String file) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(file);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e("AboutActivity", "Error opening asset " + file);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("AboutActivity", "Error closing asset " + file);
                }
            }
        }

        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        WebView webview = findViewById(R.id.about_webview);

        String htmlText = readAsset(this, getString(R.string.about_asset));
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // If the package lookup fails, the catch below runs and the placeholder stays in the
            // page as written.
            htmlText = htmlText.replace("%VERSION%", version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        webview.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
    }
}
