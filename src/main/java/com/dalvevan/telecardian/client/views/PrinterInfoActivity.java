/*
 * Shows a details screen for the printer whose address arrives in the "PRINTER_ADDRESS" extra. The
 * list's adapter adds two fixed rows after its data rows: a status row with a pay button, and a
 * sample-print row. onCreate builds the list, opens the bundled "sample_rec" record and binds a
 * PrinterServiceHelper. onResume fetches the printer status from TelecardianApi, and
 * showPrinterStatus stores it and writes it into the views the adapter captured. Tapping the
 * sample row sends a fixed print job for the record through the helper, whose callback only logs
 * what the service reports. The close button finishes with result 10012, and onDestroy unbinds the
 * helper.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.PrinterServiceHelper;
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi;
import com.dalvevan.telecardian.client.controllers.telecardian.PrinterValid;
import com.dalvevan.telecardian.client.models.EcgPrintParam;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.utils.ProgressCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterInfoActivity extends BaseActivity {
    private static final String TAG = PrinterInfoActivity.class.getSimpleName();

    /**
     * Created and bound in onCreate and unbound in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private PrinterServiceHelper printerHelper;

    private String printerAddress;
    /**
     * Stays null if the sample record cannot be opened; onInfoItemClick checks for that before
     * printing.
     */
    private RecordFile recordFile;
    /**
     * Set only by InfoAdapter.getView when it inflates the status row, so it can still be null
     * when a status result arrives.
     */
    private ImageButton actionButton;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_info);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String title = getString(R.string.alert_dialog_continue_printing);

        if (extras != null) {
            printerAddress = extras.getString("PRINTER_ADDRESS");
        }
        setTitle(title);

        // Left empty, so the list shows only the adapter's two extra rows: position 0 is the
        // status row and position 1 is the sample-print row.
        ArrayList<Map<String, String>> myItems = new ArrayList<>();

        final SimpleAdapter adapter = new InfoAdapter(this, myItems,
                R.layout.printer_info_list_item,
                new String[] {"ITEM_NAME", "ITEM_DESCRIPTION"},
                new int[] {R.id.printer_model, R.id.printer_comment});

        ListView listView = (ListView) findViewById(R.id.listView);
        if (listView != null) {
            listView.setAdapter(adapter);
            final PrinterInfoActivity activity = this;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, final View view, final int position, final long id) {
                    activity.onInfoItemClick(parent, view, position, id);
                }
            });
        }

        Button btnClose = (Button) findViewById(R.id.close_button);
        final PrinterInfoActivity activity = this;
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onCloseClick(v);
            }
        });

        // A failure is only printed, which leaves recordFile null and turns sample printing into a
        // no-op instead of stopping the screen.
        try {
            recordFile = RecordFileUtils.openRecordFile(this, "sample_rec");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The helper delivers service messages to helperCallback and can start activities through
        // it.
        printerHelper = new PrinterServiceHelper(this, 2, helperCallback);
        printerHelper.bindDeviceService();
        printerHelper.setStreamDataCommunicatorId(0);

    }

    @Override
    protected void onDestroy() {
        printerHelper.unbindDeviceService();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Without an address there is nothing to look up, so the status row keeps its layout text.
        if (printerAddress != null && !printerAddress.equals("")) {
            TelecardianApi.fetchPrinterStatus(printerAddress, new ProgressCallback(this, progressBar) {
                @Override
                public void onResult(Object o) {
                    handleResult((TelecardianApi.PrinterStatusResult) o);
                }

                public void handleResult(TelecardianApi.PrinterStatusResult result) {
                    if (result != null) {
                        showPrinterStatus(result);
                    }
                }
            });
        }
    }

    private void onInfoItemClick(AdapterView parent, View view, int position, long id) {
        // With no data rows, position 1 is the sample-print row; taps on the status row (position
        // 0) are ignored here.
        if (position == 1 && recordFile != null) {
                printEcgSample();
        }
    }

    private void onCloseClick(View view) {
        // PrinterOperationFragment treats result 10012 for its request 6 as a reset and unpairs
        // the printer.
        setResult(10012);
        finish();
    }

    /**
     * A result of -1 is shown but not saved, so a lookup that failed does not overwrite a stored
     * code. With status 0 the pay button is hidden; with any other value, including -1, it is
     * visible.
     */
    private void showPrinterStatus(TelecardianApi.PrinterStatusResult result) {
        // -1: status unknown
        if (result.status != -1) {
            PrinterValid.saveValidityCode(this, printerAddress, result.status);
        }
        // Both views may still be null if the list has not yet drawn the status row, in which case
        // only the saved code changes.
        if (statusView != null) {
            statusView.setText(PrinterValid.describeValidity(this, result.status));
        }
        if (actionButton != null) {
            actionButton.setVisibility(result.status == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void openPayScreen() {
        // Request code 1; this activity does not override onActivityResult, so the pay screen's
        // result is not read here.
        Intent intent = new Intent(this, PrinterPayActivity.class);
        intent.putExtra("PRINTER_ADDRESS", printerAddress);
        startActivityForResult(intent, 1);
    }

    /**
     * Prints one Interval from 0 to 2000 of the sample record, at sweep speed 50 and sensitivity
     * 10, with a title at the beginning and the ECG parameters. The comment, conclusion, recorder
     * details and start code are copied from the record's additional info. Callers must make sure
     * recordFile is non-null first.
     */
    private void printEcgSample() {
        ArrayList<Interval> selectedIntervals = new ArrayList<>();
        selectedIntervals.add(new Interval(0, 2000));
        EcgPrintParam param = new EcgPrintParam();
        param.recordTime = recordFile.getTimestamp();
        param.selectedIntervals = selectedIntervals;
        param.sweepSpeed = 50;
        param.sensitivity = 10;
        param.printTitle = true;
        param.printEcgParameters = true;
        param.printTitleAtBeginning = true;
        param.recordComment = recordFile.getAdditionalInfo().getComment();
        param.conclusion = recordFile.getAdditionalInfo().getConclusion();
        param.recorder = AppUtils.formatRecorderInfo(recordFile.getAdditionalInfo().getRecorderModel(), recordFile.getAdditionalInfo().getRecorderSerialNo(), recordFile.getAdditionalInfo().getRecorderFwVersionCode());
        // The record's gain is passed as the cable type.
        param.recordCableType = recordFile.getGain();
        param.recordStartCode = recordFile.getAdditionalInfo().getStartCode();
        printerHelper.startFilePrint(recordFile.getFileName(), param);
    }

    /**
     * Only logs connection and printing states; the activity's views are not updated from service
     * messages. It returns true for every code, so no message is passed on unhandled.
     */
    private final DeviceServiceHelper.HelperCallback helperCallback = new DeviceServiceHelper.HelperCallback() {

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Lets the helper launch activities with this activity as the caller.
            PrinterInfoActivity.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 570: // communicator state change
                    // Stay -1 when the bundle lacks the key; the values are used only for logging.
                    int connectState = -1;
                    int printingState = -1;
                    Bundle b = msg.getData();
                    if (b != null) {
                        if (b.containsKey("CONNECT_STATE")) {
                            connectState = b.getInt("CONNECT_STATE");

                            switch (connectState) {
                                case 5:
                                    Log.e(TAG, "Printer CONNECT_STATE_CONNECTED");
                                    break;

                                case 0:
                                    Log.e(TAG, "Printer CONNECT_STATE_NONE");
                                    break;

                                case 2:
                                    Log.e(TAG, "Printer CONNECT_STATE_CONNECTING");
                                    break;
                            }
                        }

                        if (b.containsKey("PRINTING_STATE")) {
                            printingState = b.getInt("PRINTING_STATE");

                            switch (printingState) {
                                case 0:
                                    Log.e(TAG, "Printer PRINTING_STATE_NONE");
                                    break;

                                case 1:
                                    Log.e(TAG, "Printer PRINTING_STATE_PRINTING");
                                    break;

                            }
                        }

                    }
                    break;

                case 10560: // stream communicator event
                    Log.v(TAG, "Printer StreamCommunicator.MESSAGE_EVENT_OCCURRED " + msg.arg1 + " " + msg.arg2);
                    break;

                default:
                    Log.e(TAG, "Printer handleMessage not recognized " + msg);
                    break;
            }
            return true;
        }
    };

    /**
     * Appends two synthetic rows after the SimpleAdapter data and inflates them itself, keeping
     * the status row's text view and pay button in the activity's fields.
     */
    private class InfoAdapter extends SimpleAdapter {

        private final LayoutInflater inflater;

        InfoAdapter(Context context, List<? extends Map<String, ?>> data, @LayoutRes int resource, String[] from, @IdRes int[] to) {
            super(context, data, resource, from, to);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // With the empty list passed in, this returns 2.
            return super.getCount() + 2;
        }

        @Override
        public Object getItem(int position) {
            // The extra rows have no backing map, so callers get null for them.
            if (position >= getCount() - 2) {
                return null;
            } else {
                return super.getItem(position);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The extra rows are built only when no recycled view is offered. A view handed back
            // for reuse is returned unchanged, and the fields keep the views from the first
            // inflation.
            if (position >= getCount() - 2) {
                // two extra rows after the data items: printer status and sample print
                if (convertView == null) {
                    // The offset past the data rows picks the row: 0 gives the status row, and any
                    // larger offset gives the sample-print row.
                    int extraPosition = position - super.getCount();
                    switch (extraPosition) {
                        case 0:
                            convertView = inflater.inflate(R.layout.printer_status_list_item, parent, false);
                            TextView myTextView = (TextView) convertView.findViewById(R.id.printer_model);
                            myTextView.setText(getString(R.string.title_printer_status));
                            // Storing these lets showPrinterStatus update the row after an
                            // asynchronous status fetch.
                            statusView = (TextView) convertView.findViewById(R.id.printer_comment);
                            actionButton = (ImageButton) convertView.findViewById(R.id.action_button);
                            if (actionButton != null) {
                                actionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onPayClick(v);
                                    }
                                });
                            }
                            break;
                        default:
                            // A platform two-line layout; only its first line is filled in.
                            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                            TextView myTextView1 = (TextView) convertView.findViewById(android.R.id.text1);
                            myTextView1.setText(getString(R.string.title_print_sample_short));
                            break;
                    }
                }
            } else {
                convertView = super.getView(position, convertView, parent);
            }
            return convertView;
        }

        /**
         * Opens PrinterPayActivity for the address on which this screen was opened.
         */
        private void onPayClick(View view) {
            openPayScreen();
        }
    }
}
