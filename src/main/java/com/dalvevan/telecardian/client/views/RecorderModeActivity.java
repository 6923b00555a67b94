/*
 * Edits a remote-view setting: a switch and a server address field are filled from the
 * REMOTE_VIEW_ENABLE and STREAM_SERVER_ADDRESS extras, and the field is editable only while the
 * switch is on. On back or the home button, returnResult packs the current values under the same
 * keys with RESULT_OK, so the caller reads back the pair it sent, possibly edited. The close
 * action instead reports RESULT_CANCELED with no extras.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvevan.telecardian.client.R;

public class RecorderModeActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // returnResult always returns true, so the result is set and the back press always
        // proceeds.
        if (returnResult())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recorder_mode);

        Bundle extras = getIntent().getExtras();
        // Without extras the layout is still shown, but the switch keeps its layout default and
        // gets no click listener.
        if (extras == null) {
            return;
        }

        boolean remoteViewEnabled = extras.getBoolean("REMOTE_VIEW_ENABLE");
        String remoteViewAddress = extras.getString("STREAM_SERVER_ADDRESS");

        SwitchCompat switchRemoteView = findViewById(R.id.switch_remote_view);
        EditText editServerAddress = findViewById(R.id.editServerAddress);

        if (editServerAddress != null) {
            editServerAddress.setText(remoteViewAddress);
            editServerAddress.setEnabled(remoteViewEnabled);
        }
        if (switchRemoteView != null) {
            switchRemoteView.setChecked(remoteViewEnabled);
            switchRemoteView.setOnClickListener((view) -> syncTextEnabled(editServerAddress, switchRemoteView, view));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home sets RESULT_OK with the current values before the default handling runs.
                if (returnResult())
                    return super.onOptionsItemSelected(item);
                return true;
            case R.id.action_close:
                Intent resultIntent = new Intent();
                setResult(RESULT_CANCELED, resultIntent);
                finish();
                return true;
            // Other items are consumed without any action.
            default:
                return true;
        }
    }

    /**
     * Reads the switch's checked state after the click to enable or disable the address field.
     */
    private static void syncTextEnabled(EditText editText, SwitchCompat Switch, View view) {
        if (editText != null)
            editText.setEnabled(Switch.isChecked());
    }

    private boolean returnResult() {
        SwitchCompat switchRemoteView = findViewById(R.id.switch_remote_view);
        EditText editServerAddress = findViewById(R.id.editServerAddress);

        // Missing views fall back to off and an empty address, so the result always carries both
        // keys.
        boolean remoteViewEnabled = (switchRemoteView != null) ? switchRemoteView.isChecked() : false;
        String remoteViewServerAddress = (editServerAddress != null) ? editServerAddress.getText().toString() : "";

        Bundle bundle = new Bundle();
        bundle.putBoolean("REMOTE_VIEW_ENABLE", remoteViewEnabled);
        bundle.putString("STREAM_SERVER_ADDRESS", remoteViewServerAddress);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);
        // Only sets the result; finishing is left to the back or home handling that called this.
        setResult(RESULT_OK, resultIntent);

        return true;
    }
}
