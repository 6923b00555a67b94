/*
 * Displays a disclaimer page whose HTML comes from an asset file named by a string resource.
 * onCreate inflates the view binding, reads the asset into one string with readAssetFile and loads
 * it into the binding's WebView. The action bar's home item closes the activity.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.databinding.ActivityProcessingDisclaimerBinding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ProcessingDisclaimerActivity extends BaseActivity {
    private static final String TAG = ProcessingDisclaimerActivity.class.getSimpleName();

    private ActivityProcessingDisclaimerBinding binding;

    public static final Companion Companion = new Companion();

    /**
     * Reads the asset line by line and joins the lines with '\n', which normalises line endings
     * and drops a trailing newline: "a\r\nb\n" becomes "a\nb". On a read error it logs and returns
     * an empty string, which leaves the WebView blank. The reader is closed in finally whether or
     * not reading succeeded.
     */
    private final String readAssetFile(Context context, String name) {
        BufferedReader bufferedReader = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = context.getAssets().open(name);
            bufferedReader = new BufferedReader(new InputStreamReader(json));
            String str;
            boolean isFirst = true;
            while ((str = bufferedReader.readLine()) != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buf.append('\n');
                }
                buf.append(str);
            }
            String string = buf.toString();
            return string;
        } catch (IOException e) {
            Log.e(ProcessingDisclaimerActivity.TAG, "Error opening asset " + name);
            return "";
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    Log.e(ProcessingDisclaimerActivity.TAG, "Error closing asset " + name);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityProcessingDisclaimerBinding inflate = ActivityProcessingDisclaimerBinding.inflate(getLayoutInflater());
        binding = inflate;
        FrameLayout root = binding.getRoot();
        setContentView(root);

        String fileName = getString(R.string.processing_disclaimer_file);
        String data = readAssetFile(this, fileName);
        // The text is passed as raw HTML, so '#', '%' and non-ASCII letters need no escaping.
        binding.webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity. The method returns true for every item, so the
        // event counts as consumed even when the superclass did not handle it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Empty holder with a private constructor; its only instance is the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }

}
