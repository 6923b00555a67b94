/*
 * Hosts the printer payment flow in one fragment container. onCreate adds a PrinterPayFragment
 * with the intent extras, such as PrinterInfoActivity's printer address, except when restoring,
 * where the fragment manager re-creates the fragments itself. When the pay fragment reports a
 * choice, onPaySelected swaps in a PayWebViewFragment with a fixed URL and a form-encoded POST
 * body, on the back stack. handleUri closes the activity once the web view reaches a URI
 * containing "/personal/balance".
 */
package com.dalvevan.telecardian.client.views;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalvevan.telecardian.client.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PrinterPayActivity extends BaseActivity implements PrinterPayFragment.OnPaySelectedListener, PayWebViewFragment.onHandleUriListener {

    @Override
    public boolean handleUri(Uri uri) {
        String path = uri.toString();
        if (path.contains("/personal/balance")) {
            finish();
            return true;
        }
        // Returning false leaves every other URI to the web fragment.
        return false;
    }

    @Override
    public void onPaySelected(String service, String printer, String currency, String user) {
        Fragment newFragment = new PayWebViewFragment();
        Bundle args = new Bundle();
        args.putString("URL", "https://www.pay-portal.example/printer_pay_exec.php");

        String encodedUser;
        try {
            // Only the user text is URL-encoded; service, printer and currency go into the body as
            // given. If encoding throws, POST_DATA is omitted and the web fragment is still shown
            // after the toast.
            encodedUser = URLEncoder.encode(user, "UTF-8");
            args.putString("POST_DATA", "service=" + service + "&printer=" + printer + "&currency=" + currency + "&description=" + encodedUser);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.alert_dialog_fatal_error) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        newFragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, newFragment);
        // Back returns to the selection fragment instead of closing the activity.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_csh);

        if (findViewById(R.id.fragment_container) != null) {

            if (savedInstanceState != null) {
                return;
            }

            PrinterPayFragment firstFragment = new PrinterPayFragment();

            firstFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
        }

    }
}
