/*
 * Shows a recorder's details, passed in as intent extras, as a name/value list, and adds one
 * footer row that holds paid-until dates fetched from the Telecardian service. onCreate builds the
 * rows and skips any extra that is null or empty. The adapter's getView creates the footer and
 * keeps its two date views in fields. showValidDates fills those views each time the fetch started
 * in onResume returns a result. Tapping a date opens the payment screen, the options menu can
 * register the recorder or confirm a power-off, and the back button and the power-off confirmation
 * finish with their own result codes.
 */
package com.dalvevan.telecardian.client.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi;
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate;
import com.dalvevan.utils.ProgressCallback;
import com.dalvevan.utils.ProgressDialogController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecorderInfoActivity extends BaseActivity {
    private static final String TAG = RecViewActivity.class.getSimpleName();
    private String deviceModel;
    private String manufacturer;
    private String serialNumber;
    private String memoryTypeVolume;
    private String indication;
    private String comInterface;
    private String firmwareVersion;
    private String firmwareEcgModule;
    private String firmwareBpModule;
    private String firmwareSpo2Module;
    private String firmwareDicModule;
    /**
     * Controls whether the connect menu item is shown; it stays false when the extra is absent,
     * because getBoolean defaults to false.
     */
    private boolean tcCheckEnabled;
    /**
     * Controls whether the power-off menu item is shown, with the same false default.
     */
    private boolean powerOffDeviceSupported;
    /**
     * Set only by the adapter when it creates the footer row, so these stay null until the list
     * has drawn that row.
     */
    private TextView firstDateView;
    private TextView secondDateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder_info_activity);

        // Used when there are no extras or no TITLE key.
        String title = getString(R.string.recorder_info);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("TITLE")) {
                title = extras.getString("TITLE");
            }
            deviceModel = extras.getString("MODEL");
            manufacturer = extras.getString("MANUFACTURER");
            serialNumber = extras.getString("SERIAL_NUMBER");
            memoryTypeVolume = extras.getString("MEMORY_TYPE_VOL");
            indication = extras.getString("INDICATION");
            comInterface = extras.getString("COM_INTERFACE");
            firmwareVersion = extras.getString("FW_VERSION");
            firmwareEcgModule = extras.getString("FW_ECG_MODULE");
            firmwareBpModule = extras.getString("FW_BP_MODULE");
            firmwareSpo2Module = extras.getString("FW_SPO2_MODULE");
            firmwareDicModule = extras.getString("FW_DIC_MODULE");

            tcCheckEnabled = extras.getBoolean("TC_CHECK_ENABLE");
            powerOffDeviceSupported = extras.getBoolean("POWER_OFF_DEVICE_SUPPORT");
        }

        setTitle(title);

        // Each map carries ITEM_NAME and ITEM_DESCRIPTION, which the adapter binds to textName and
        // textDescription. Rows appear in the order of the checks below.
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        // A missing or empty extra produces no row. For example, a recorder sent without
        // FW_SPO2_MODULE shows no SPO2 firmware line.
        if (manufacturer != null && !manufacturer.equals("")) {
            addInfoItem(items, getString(R.string.manufacturer), manufacturer);
        }
        if (deviceModel != null && !deviceModel.equals("")) {
            addInfoItem(items, getString(R.string.recorder_model), deviceModel);
        }
        if (serialNumber != null && !serialNumber.equals("")) {
            addInfoItem(items, getString(R.string.serial_number), serialNumber);
        }
        if (memoryTypeVolume != null && !memoryTypeVolume.equals("")) {
            addInfoItem(items, getString(R.string.memory_type_volume), memoryTypeVolume);
        }
        if (indication != null && !indication.equals("")) {
            addInfoItem(items, getString(R.string.indication), indication);
        }
        if (comInterface != null && !comInterface.equals("")) {
            addInfoItem(items, getString(R.string.com_interface), comInterface);
        }
        if (firmwareVersion != null && !firmwareVersion.equals("")) {
            addInfoItem(items, getString(R.string.firmware_version), firmwareVersion);
        }
        if (firmwareEcgModule != null && !firmwareEcgModule.equals("")) {
            addInfoItem(items, getString(R.string.firmware_ecg_version), firmwareEcgModule);
        }
        if (firmwareBpModule != null && !firmwareBpModule.equals("")) {
            addInfoItem(items, getString(R.string.firmware_bp_version), firmwareBpModule);
        }
        if (firmwareSpo2Module != null && !firmwareSpo2Module.equals("")) {
            addInfoItem(items, getString(R.string.firmware_spo2_version), firmwareSpo2Module);
        }
        if (firmwareDicModule != null && !firmwareDicModule.equals("")) {
            addInfoItem(items, getString(R.string.firmware_dic_version), firmwareDicModule);
        }

        // With no info rows at all, the list still shows the footer, because the adapter always
        // adds one row to the count.
        InfoAdapter adapter = new InfoAdapter(this, items, R.layout.list_main_row,
                new String[]{"ITEM_NAME", "ITEM_DESCRIPTION"}, new int[]{R.id.textName,
                R.id.textDescription});

        ListView listView = findViewById(R.id.listMain);
        if (listView != null) {
            listView.setAdapter(adapter);
        }

        Button backButton = findViewById(R.id.buttonCancel);
        backButton.setOnClickListener(this::cancelAndFinish);
    }

    private void addInfoItem(ArrayList<HashMap<String, String>> list, String itemName,
                                    String itemValue) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("ITEM_NAME", itemName);
        item.put("ITEM_DESCRIPTION", itemValue);
        list.add(item);
    }

    private void cancelAndFinish(View v) {
        // The caller receives result code 10012 when the user leaves with the back button.
        setResult(10012);
        finish();
    }

    /**
     * Used by the power-off confirmation: it returns result code 10013, finishes, then closes the
     * dialog.
     */
    private void finishAsRemoved(DialogInterface dialog, int id) {
        setResult(10013);
        finish();
        dialog.cancel();
    }

    /**
     * Static because it needs no activity state; it only closes the dialog it is given.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * SimpleAdapter that adds one footer row after the data rows. With 3 info rows, getCount is 4
     * and position 3 is the footer.
     */
    private class InfoAdapter extends SimpleAdapter {
        private final LayoutInflater inflater;

        public InfoAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The extra row is the footer, so the count is never below 1.
            return super.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The footer has no data map behind it, so this returns null rather than asking
            // SimpleAdapter for an index past its list.
            if (position >= getCount() - 1) {
                return null;
            }
            return super.getItem(position);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep ListView from giving a recycled info row to the footer position,
            // or the footer to an info row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the footer (the last position) and type 0 is any data row.
            return position >= getCount() - 1 ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled footer view is returned unchanged, since its title, listeners and stored
            // date views were set up when it was inflated.
            if (position >= getCount() - 1) {
                if (convertView == null) { // if it's not recycled, initialize some attributes
                    convertView = inflater.inflate(R.layout.list_recorder_info, parent, false);
                    TextView tv = convertView.findViewById(R.id.textDateTitle);
                    // Models that support analysis get a heading for two dates; other models get a
                    // heading for one date.
                    tv.setText(DeviceValidDate.isAnalysisSupported(RecorderInfoActivity.this.deviceModel)
                            ? getString(R.string.tele_cardian_two_dates)
                            : getString(R.string.tele_cardian_date));
                    // Kept in fields so that showValidDates, run when the status fetch returns,
                    // can update the views later.
                    firstDateView = convertView.findViewById(R.id.textDescription0);
                    if (firstDateView != null) {
                        firstDateView.setOnClickListener(this::onPayClick);
                    }
                    secondDateView = convertView.findViewById(R.id.textDescription1);
                    if (secondDateView != null) {
                        secondDateView.setOnClickListener(this::onProcessingPayClick);
                    }
                }
            } else {
                return super.getView(position, convertView, parent);
            }
            return convertView;
        }

        private void onPayClick(View view) {
            // false asks the payment screen about the validity date.
            openRecorderPay(false);
        }

        private void onProcessingPayClick(View view) {
            // true sets the PROCESSING extra, which is tied to the second (analysis) date.
            openRecorderPay(true);
        }
    }

    /**
     * Stores the fetched status through DeviceValidDate first, then derives the display state from
     * it. A null date view is skipped, so a result that arrives before the footer exists changes
     * nothing on screen.
     */
    private void showValidDates(TelecardianApi.RecorderStatusResult result) {
        DeviceValidDate.saveRecorderStatusResult(this, deviceModel, serialNumber, result);

        DeviceValidDate.DeviceValidStatus status = DeviceValidDate.computeStatus(result);

        if (firstDateView != null) {
            firstDateView.setVisibility(View.VISIBLE);
            // A validity of 1 shows the date in the default colour. Any other value shows the paid
            // text in the warning colour.
            if (status.validity == 1) {
                // Numeric date with the year, formatted for the device locale.
                String text = DateUtils.formatDateTime(this, result.validDate.getTime(),
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE
                                | DateUtils.FORMAT_SHOW_DATE);
                firstDateView.setText(text);
                firstDateView.setTextColor(getResources().getColor(R.color.text_default));
            } else {
                firstDateView.setText(getString(R.string.recorder_info_date_paid));
                firstDateView.setTextColor(getResources().getColor(R.color.text_warning));
            }
        }
        if (secondDateView != null) {
            secondDateView.setVisibility(View.VISIBLE);
            // The second view follows the same rule, using the analysis status and date.
            if (status.analysis == 1) {
                String text = DateUtils.formatDateTime(this, result.validDateAnalysis.getTime(),
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE
                                | DateUtils.FORMAT_SHOW_DATE);
                secondDateView.setText(text);
                secondDateView.setTextColor(getResources().getColor(R.color.text_default));
            } else {
                secondDateView.setText(getString(R.string.recorder_info_date_paid));
                secondDateView.setTextColor(getResources().getColor(R.color.text_warning));
            }
        }
    }

    /**
     * Starts the payment screen without waiting for a result. When the user returns, onResume
     * fetches the status again and refreshes the dates.
     */
    private void openRecorderPay(boolean processing) {
        Intent intent = new Intent(this, RecorderPayActivity.class);
        intent.putExtra("MODEL", deviceModel);
        intent.putExtra("SERIAL_NO", serialNumber);
        intent.putExtra("PROCESSING", processing);
        startActivity(intent);
    }

    /**
     * Registers the recorder with a progress dialog shown. A result of 0 counts as success and
     * stores telecardian_enable = true in the default preferences. Any other non-null code shows
     * the failure message. A null result shows no dialog.
     */
    private void enableTelecardian() {
        TelecardianApi.addRegistration(deviceModel, serialNumber,
                new ProgressDialogController(this) {
                    public void onEnableResult(Integer result) {
                        if (result != null) {
                            String message = result == 0 ? RecorderInfoActivity.this.getString(R.string.tele_e_success) :
                                    RecorderInfoActivity.this.getString(R.string.tele_e_failed);
                            if (result == 0) {
                                SharedPreferences.Editor prefEditor =
                                        PreferenceManager.getDefaultSharedPreferences(
                                                RecorderInfoActivity.this).edit();
                                prefEditor.putBoolean("telecardian_enable", true);
                                prefEditor.apply();
                            }
                            new AlertDialog.Builder(RecorderInfoActivity.this)
                                    .setMessage(message)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton(android.R.string.yes, (d, i) -> dismissDialog(d, i))
                                    .show();
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        onEnableResult((Integer) result);
                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recorder_info_menu, menu);
        // The menu items show or hide according to the flags read from the extras in onCreate.
        menu.findItem(R.id.item_connect).setVisible(tcCheckEnabled);
        menu.findItem(R.id.item_power_off).setVisible(powerOffDeviceSupported);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();

        if (menuItem == R.id.item_connect) {
            enableTelecardian();
        } else if (menuItem == R.id.item_power_off) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_power_off_msg))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.yes, (d, i) -> finishAsRemoved(d, i))
                    .setNegativeButton(android.R.string.no, (d, i) -> dismissDialog(d, i))
                    .show();
        }
        // Returns the superclass's answer even after handling one of these items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The progress bar is handed to the callback, which manages it during the fetch.
        ProgressBar progress = findViewById(R.id.progressBar1);
        TelecardianApi.fetchRecorderStatus(deviceModel, serialNumber,
                new ProgressCallback(this, progress) {
                    public void applyResult(TelecardianApi.RecorderStatusResult result) {
                        // A null result leaves the date views as they were.
                        if (result != null) {
                            showValidDates(result);
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        applyResult((TelecardianApi.RecorderStatusResult) result);
                    }
                });

    }
}
