/*
 * Lists the settings profiles kept by ProfilesManager, lets the user add, rename, remove or pick
 * them, and shows a readable summary of the selected one. After every change, refreshList copies
 * listProfiles into the adapter's list and clears the selection, so a row position always equals
 * the index the manager expects. Tapping a row stores its position in selectedPosition and shows
 * describeProfile, which turns the raw profile map into labelled, formatted values. Name input for
 * both add and rename goes through one dialog, which passes the result to the chosen action
 * through OnProfileNameListener.
 */
package com.dalvevan.telecardian.client.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.utils.ProfilesManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfilesActivity extends AppCompatActivity {

    /**
     * Receives the text confirmed in showNameDialog; an empty entry has already been replaced by
     * "<unnamed>".
     */
    private interface OnProfileNameListener {
        void onNameEntered(String name);
    }

    private ProfilesManager profilesManager;
    private SimpleAdapter adapter;
    /**
     * Shared with the adapter. Each element is a map holding "profile_name", "profile_description"
     * and optionally "ENABLED".
     */
    private List profiles;
    /**
     * -1 means nothing is selected; refreshList resets the selection to that value.
     */
    private int selectedPosition;
    private TextView descriptionView;
    private Button deleteButton;

    /**
     * Disables rows whose map holds Boolean false under "ENABLED"; a missing or non-Boolean value
     * counts as enabled.
     */
    private static class EnabledSimpleAdapter extends SimpleAdapter {
        
        private List profiles;

        public EnabledSimpleAdapter(Context context, List profiles, int resource, String[] strings, int[] ids) {
            super(context, profiles, resource, strings, ids);
            
            this.profiles = profiles;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Setting the row view's enabled state gives disabled rows their disabled look, while
            // isEnabled keeps the ListView from treating them as clickable.
            view.setEnabled(isEnabled(position));
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            Object enabled = ((Map) profiles.get(position)).get("ENABLED");
            if (enabled instanceof Boolean)
                return (Boolean) enabled;
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profilesManager = new ProfilesManager(this);
        setContentView(R.layout.profiles_activity);
        ListView listView = findViewById(R.id.profile_list);
        // Registering the list makes a long press open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        descriptionView = findViewById(R.id.profile_description);

        profiles = new ArrayList();
        adapter = new EnabledSimpleAdapter(this, profiles, R.layout.profile_item,
                new String[] {"profile_name", "profile_description"},
                new int[]{R.id.profile_name, R.id.profile_item_description});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onProfileClicked);

        deleteButton = findViewById(R.id.profile_button);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        refreshList();
    }

    /**
     * Builds the menu for one row and uses the row's name as the menu title. Rename and delete are
     * disabled for positions the manager reports as builtin. The adapter position is passed to the
     * manager unchanged, which works only because refreshList always mirrors listProfiles.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_profile_item, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Map profile = (Map)adapter.getItem(info.position);
        String name = (String)profile.get("profile_name");
        menu.setHeaderTitle(name);

        MenuItem deleteItem = menu.findItem(R.id.profile_delete);
        deleteItem.setEnabled(!profilesManager.isBuiltin(info.position));
        deleteItem.setOnMenuItemClickListener(this::onDeleteContextItem);
        MenuItem renameItem = menu.findItem(R.id.profile_rename);
        renameItem.setEnabled(!profilesManager.isBuiltin(info.position));
        renameItem.setOnMenuItemClickListener(this::onRenameContextItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_list, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.profile_add) {
            // A new profile starts with an empty name field.
            showNameDialog("", this::addProfile);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean onRenameContextItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The dialog is prefilled with the current display name; the rename itself runs later in
        // renameProfile, once the user confirms.
        showNameDialog(profilesManager.getDisplayName(info.position), (String name) -> renameProfile(info, name));
        refreshList();
        return true;
    }

    private boolean onDeleteContextItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Removal happens at once, without a confirmation dialog.
        profilesManager.removeProfile(info.position);
        refreshList();
        return true;
    }

    private void renameProfile(AdapterView.AdapterContextMenuInfo info, String name) {
        profilesManager.renameProfile(info.position, name);
        refreshList();
    }

    private void onDeleteClicked(View view) {
        // The button acts only while a row is selected, and selectProfile also disables it when
        // nothing is selected.
        if (selectedPosition >= 0) {
            showDeleteConfirmation();
        }
    }

    private void onProfileClicked(AdapterView<?> adapterView, View view, int position, long l) {
        selectProfile(position);
    }

    /**
     * The message names the selected profile. Cancel only closes the dialog, and the positive
     * button runs deleteSelectedProfile.
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.confirm_delete, profilesManager.getDisplayName(selectedPosition)));
        builder.setNegativeButton(android.R.string.cancel, ProfilesActivity::cancelDialog);
        builder.setPositiveButton(android.R.string.yes, this::deleteSelectedProfile);

        builder.show();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void deleteSelectedProfile(DialogInterface dialog, int which) {
        profilesManager.applyProfile(selectedPosition);
        finish();
    }

    /**
     * Keeps selectedPosition, the button's enabled state and the description text in step; a
     * negative position clears all three.
     */
    private void selectProfile(int position){
        selectedPosition = position;
        deleteButton.setEnabled(position >= 0);

        if (position >= 0) {
            descriptionView.setText(describeProfile(position));
        }
        else {
            descriptionView.setText("");
        }
    }

    /**
     * Shows a text input prefilled with name. Confirming passes the text through confirmName to
     * listener, and cancelling does nothing else. AlertDialog closes itself after either button.
     */
    private void showNameDialog(String name, OnProfileNameListener listener){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_name));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(name);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> confirmName(input, listener, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, ProfilesActivity::cancelNameDialog);

        builder.show();
    }

    private void addProfile(String name){
        profilesManager.saveAsNewProfile(name);
        refreshList();
    }

    /**
     * An empty entry becomes "<unnamed>", while whitespace-only text is passed on exactly as
     * typed.
     */
    private static void confirmName(EditText input, OnProfileNameListener listener, DialogInterface dialog, int which) {
        String name = input.getText().toString();
        if (name.equals("")) {
            name = "<unnamed>";
        }

        listener.onNameEntered(name);
    }

    private static void cancelNameDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Rebuilds the shared list in place so the adapter keeps the same object, then drops any
     * selection, so a position stored before this call no longer refers to the current list.
     */
    private void refreshList() {
        profiles.clear();
        List<Map<String, Object>> p = profilesManager.listProfiles();
        profiles.addAll(p);
        adapter.notifyDataSetChanged();
        selectProfile(-1);
    }

    /**
     * Renders the map as "key: value" pairs separated by "; " in the map's iteration order, with
     * no trailing separator: {A=1, B=2} gives "A: 1; B: 2", and an empty map gives "".
     */
    public class PrettyPrintingMap<K, V> {
        private Map<K, V> map;

        public PrettyPrintingMap(Map<K, V> map) {
            this.map = map;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<K, V> entry = iter.next();
                sb.append(entry.getKey());
                sb.append(':');
                sb.append(' ');
                sb.append(entry.getValue());
                if (iter.hasNext()) {
                    sb.append(';').append(' ');
                }
            }
            return sb.toString();
        }
    }

    /**
     * Builds the summary text for one profile. The LinkedHashMap keeps the labels in insertion
     * order. Because its keys are localized label texts, two labels with identical text would keep
     * only the later value. Most formatters turn a missing entry into an empty string.
     */
    public String describeProfile(int position) {
        Map<String, Object> data = (Map<String, Object>) profilesManager.loadProfile(position);
        Map<String, String> info = new LinkedHashMap<>();
        info.put(getString(R.string.operation_mode), formatOperationMode(data, "operation_mode"));
        info.put(getString(R.string.show_view_on_startup), formatStartupView(data, "show_view_on_startup"));
        info.put(getString(R.string.def_cable_code), formatCableCode(data, "def_cable_code"));
        info.put(getString(R.string.caliper_freq), formatWithResource(data, R.string.frequency_mark, "def_meas_freq"));
        info.put(getString(R.string.recording_duration_sec), formatWithResource(data, R.string.recording_duration_sec_mark, "record_max_duration"));
        info.put(getString(R.string.record_preliminary_checked), formatYesNo(data, "record_preliminary_checked"));
        info.put(getString(R.string.auto_start_recording_label), formatYesNo(data, "auto_start_recording"));
        info.put(getString(R.string.alarm_sound_label), formatYesNo(data, "alarm_sound"));
        info.put(getString(R.string.r_wave_sound), formatYesNo(data, "r_wave_sound"));
        info.put(getString(R.string.electrode_control_enable), formatYesNo(data, "electrode_control_enable"));
        info.put(getString(R.string.filter_codes_label), formatFilterCodes(data,
                "filterCodeFinger",
                "filterCodeCable",
                "def_cable_code")
        );
        info.put(getString(R.string.auto_upload_tc), formatYesNo(data, "auto_upload_tc"));
        info.put(getString(R.string.auto_upload_drive), formatYesNo(data, "auto_upload_drive"));
        info.put(getString(R.string.auto_upload_email), formatYesNo(data, "auto_upload_email"));

        return new PrettyPrintingMap<>(info).toString();
    }

    /**
     * Integers 1 and 4 get the manual and self-test labels, any other value prints as it is, and a
     * missing value gives "".
     */
    private String formatOperationMode(Map<String, Object> data, String key) {
        Object value = data.get(key);
        if (value == null)
            return "";
        if (value instanceof Integer) {
            int x = (int)value;
            if (x == 1) {
                return getString(R.string.mode_manual);
            }
            else if (x == 4) {
                return getString(R.string.mode_selftest);
            }
            return value.toString();
        }
        return value.toString();
    }

    /**
     * Boolean true shows "Skip" and false shows "Open"; other types print through toString, and a
     * missing value gives "".
     */
    private String formatStartupView(Map<String, Object> data, String key) {
        Object value = data.get(key);
        if (value == null)
            return "";
        if (value instanceof Boolean) {
            return ((Boolean)value) ? "Skip" : "Open";
        }
        return value.toString();
    }

    /**
     * Integers 9, 11 and 13 display as "4", "3" and "2"; any other value prints unchanged, and a
     * missing one gives "".
     */
    private String formatCableCode(Map<String, Object> data, String key) {
        Object value = data.get(key);
        if (value == null)
            return "";
        if (value instanceof Integer) {
            switch((int)value) {
                case 9:
                    return "4";
                case 11:
                    return "3";
                case 13:
                    return "2";
                default:
                    break;
            }
        }
        return value.toString();
    }

    /**
     * The raw value, whatever its type and even when null, is the only format argument given to
     * the string resource.
     */
    @SuppressLint("StringFormatInvalid")
    private String formatWithResource(Map<String, Object> data, int resource, String key) {
        return getString(resource, data.get(key));
    }

    /**
     * Booleans become the localized yes or no, integers and other types print through toString,
     * and a missing value gives "".
     */
    @SuppressLint("StringFormatInvalid")
    private String formatYesNo(Map<String, Object> data, String key) {
        Object value = data.get(key);
        if (value == null)
            return "";

        if (value instanceof Boolean) {
            return getString((Boolean)value ? R.string.yes : R.string.no);
        }
        if (value instanceof Integer) {
            return value.toString();
        }
        return value.toString();
    }

    /**
     * Turns a filter bitmask into a comma-separated list of labels. With no cable value the result
     * is "", and if any of the three values is not an Integer the cable value is printed raw.
     * Labels follow the fixed order of the checks below, not bit order, and untested bits are
     * ignored. A mask of 6 (bits 2 and 4) gives the frequency_mark strings for "50" and "60"
     * joined by ", ", and a mask of 0 gives "".
     */
    private String formatFilterCodes(Map<String, Object> data, String keyFinger, String keyCable, String keyDefault) {
        Object valueFinger = data.get(keyFinger);
        Object valueCable = data.get(keyCable);
        Object valueDefaultCable = data.get(keyDefault);
        if (valueCable == null)
            return "";

        if (valueFinger instanceof Integer && valueCable instanceof Integer && valueDefaultCable instanceof Integer) {

            // cable code 13 takes the finger filter code, any other the cable one
            int value = ((int) valueDefaultCable == 13) ? (int) valueFinger : (int) valueCable;
            List<String> codes = new ArrayList<>();
            if ((value & 256) > 0) {
                codes.add(getString(R.string.frequency_mark, "0.005"));
            }
            if ((value & 64) > 0) {
                codes.add(getString(R.string.frequency_mark, "0.05"));
            }
            if ((value & 128) > 0) {
                codes.add(getString(R.string.frequency_mark, "0.01"));
            }
            if ((value & 512) > 0) {
                codes.add(getString(R.string.frequency_mark, "0.1"));
            }
            if ((value & 16) > 0) {
                codes.add(getString(R.string.frequency_mark, "25"));
            }
            if ((value & 32) > 0) {
                codes.add(getString(R.string.frequency_mark, "35"));
            }
            if ((value & 2) > 0) {
                codes.add(getString(R.string.frequency_mark, "50"));
            }
            if ((value & 4) > 0) {
                codes.add(getString(R.string.frequency_mark, "60"));
            }
            if ((value & 1) > 0) {
                codes.add(getString(R.string.frequency_mark, "75"));
            }
            if ((value & 8) > 0) {
                // Bits 8 and 1024 add fixed labels instead of a formatted frequency.
                codes.add("ADS");
            }
            if ((value & 1024) > 0) {
                codes.add("FEF");
            }
            return TextUtils.join(", ", codes);
        }
        return valueCable.toString();
    }

}
