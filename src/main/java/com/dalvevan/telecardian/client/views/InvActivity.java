/*
 * Builds a settings form at run time from whatever values the caller put into the intent, and
 * returns the edited set. onCreate copies the extras into values and adds a cable spinner when a
 * cable list is present. It then adds one check box or labelled edit field for each remaining key,
 * and fields maps each key to its view. save reads the views back into the same bundle, so keys
 * without a view return unchanged.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevan.telecardian.client.models.Cable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Study settings opened by InvOperationFragment with the current values as extras. The cable is
 * picked from SUPPORTED_CABLES, each other boolean is a check box and each other number or text an
 * edit field; the recorder's own facts, the start time and the schedule table pass through as they
 * came. OK returns every value with RESULT_OK.
 */
public class InvActivity extends BaseActivity {
    /**
     * These keys never get a field of their own, but they still go back in the result as they
     * came.
     */
    private static final List<String> FIXED = Arrays.asList("RECORDER_MODEL", "DEF_CABLE", "CABLE",
            "COMPRESS_ECG_ENABLE", "SUPPORT_PRELIMINARY_DURATION");
    private final Bundle values = new Bundle();
    private final Map<String, View> fields = new HashMap<>();
    private Spinner cableSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            values.putAll(getIntent().getExtras());
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // The extra must be a serializable List of Cable. Without it, or when it is empty, no
        // spinner is shown and CABLE is returned as it came.
        List<Cable> cables = (List<Cable>) values.getSerializable("SUPPORTED_CABLES");
        if (cables != null && !cables.isEmpty()) {
            cableSpinner = new Spinner(this);
            cableSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cables));
            // The stored CABLE code is looked up in CABLES_MAP. A missing code (getInt gives 0) or
            // a cable not in the list makes indexOf return -1, so the first cable is selected.
            cableSpinner.setSelection(Math.max(0, cables.indexOf(Cable.CABLES_MAP.get(values.getInt("CABLE")))));
            form.addView(cableSpinner);
        }
        // TreeSet sorts the keys, so the fields always appear in alphabetical key order. Values of
        // other types, such as the cable list itself, get no field.
        for (String key : new TreeSet<>(values.keySet())) {
            Object value = values.get(key);
            if (FIXED.contains(key)) {
                continue;
            }
            if (value instanceof Boolean) {
                CheckBox box = new CheckBox(this);
                box.setText(key);
                box.setChecked((Boolean) value);
                // COMPRESS_ECG only where the recorder can compress.
                box.setEnabled(values.getBoolean(key + "_ENABLE", true));
                fields.put(key, box);
                form.addView(box);
            } else if (value instanceof Integer || value instanceof String) {
                TextView label = new TextView(this);
                label.setText(key);
                form.addView(label);
                EditText edit = new EditText(this);
                edit.setText(String.valueOf(value));
                // The input type follows the value's type, and save makes the same test to choose
                // between putInt and putString.
                edit.setInputType(value instanceof Integer ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                // PRELIMINARY_DURATION is editable only when SUPPORT_PRELIMINARY_DURATION is true;
                // getBoolean gives false when that key is absent.
                edit.setEnabled(!key.equals("PRELIMINARY_DURATION") || values.getBoolean("SUPPORT_PRELIMINARY_DURATION"));
                fields.put(key, edit);
                form.addView(edit);
            }
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> save());
        form.addView(ok);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(form);
        setContentView(scrollView);
    }

    /**
     * A number field that does not parse is marked and nothing is returned.
     */
    private void save() {
        // Each field is written into the bundle as it is read. On a parse failure, the fields
        // handled before it are already changed, but nothing reaches the caller until an OK gets
        // all the way through.
        for (Map.Entry<String, View> field : fields.entrySet()) {
            String key = field.getKey();
            if (field.getValue() instanceof CheckBox) {
                values.putBoolean(key, ((CheckBox) field.getValue()).isChecked());
                continue;
            }
            EditText edit = (EditText) field.getValue();
            String text = edit.getText().toString();
            if (!(values.get(key) instanceof Integer)) {
                values.putString(key, text);
                continue;
            }
            try {
                values.putInt(key, Integer.parseInt(text));
            } catch (NumberFormatException e) {
                // The entered text is shown as the field's error, and the activity stays open.
                edit.setError(text);
                return;
            }
        }
        if (cableSpinner != null) {
            // The spinner's choice overrides any CABLE value and is stored as the cable's mCode.
            values.putInt("CABLE", ((Cable) cableSpinner.getSelectedItem()).mCode);
        }
        setResult(RESULT_OK, new Intent().putExtras(values));
        finish();
    }
}
