/*
 * Shows the bike device's connection state and load protocol, and lets the user connect, see
 * recorder details and edit the protocol. A RecorderServiceHelper is created and bound in
 * onActivityCreated and unbound in onDestroyView. Its replies arrive in handleMessage, where
 * message 570 carries mode, connect state, device identity and Parameters that feed
 * setConnectState, setParameters and updateView. Clicks open the device list (request 7), recorder
 * info (6) or the protocol builder (8). onActivityResult turns their results into connect requests
 * or parameters pushed back through the helper.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.RecorderServiceHelper;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.RecorderInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.views.DeviceListActivity;
import com.dalvevan.telecardian.client.views.MainActivity;
import com.dalvevan.telecardian.client.views.RecorderInfoActivity;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Implements HelperCallback so the helper delivers its messages to handleMessage.
 */
public class BikeOperationParamFragment extends Fragment  implements DeviceServiceHelper.HelperCallback {
    public static final String TAG = "BikeOperationParamFragment";

    private Activity activity;
    /**
     * Theme primary text colour, read in onActivityCreated; updateView uses it only for state 5,
     * and every other state gets bike_status_text.
     */
    private int defaultTextColor;

    private RecorderServiceHelper serviceHelper;

    // recorder connect state
    private int communicatorMode;
    /**
     * Stays true until the first 570 message with a bundle is handled, so the automatic connect
     * attempt in handleMessage happens at most once.
     */
    private boolean firstState = true;
    /**
     * -1 until the service reports a state; updateView shows it through its default branches as
     * not connected with the search icon.
     */
    private int connectState = -1;
    /**
     * Always taken from parameters in setParameters, so it is null whenever parameters is null.
     */
    private RecorderInfo recorderInfo;

    /**
     * Address, model and serial are overwritten by each 570 message that carries CONNECT_STATE.
     */
    private String deviceAddress;
    private String deviceModel;
    private String deviceSerial;
    /**
     * Last Parameters from the service; cleared on state 0, and both openProtocolBuilder and the
     * request 8 result need it non-null.
     */
    private Parameters parameters;

    // views
    private ImageButton connectButton;
    private ProgressBar progressBar;


    public int getConnectState() {
        return connectState;
    }

    /**
     * Called from handleMessage; the redraw runs on every call, even if the state is unchanged.
     */
    public void setConnectState(int connectState) {
        this.connectState = connectState;
        updateView();
    }

    /**
     * Any state other than 0, including -1 and 2, counts as connected or connecting and gets a
     * disconnect; state 0 asks the helper to connect with a null address.
     */
    private void toggleConnection() {
        if (connectState != 0) {
            serviceHelper.disconnect();
        } else {
            serviceHelper.connectAddressService(null);
        }
    }

    private void openDeviceList() {
        Intent serverIntent = new Intent(activity, DeviceListActivity.class);
        // Only MISC and UNCATEGORIZED major classes are offered; the HashSet is passed as a
        // Serializable extra.
        Integer[] mFilters = new Integer[] {BluetoothClass.Device.Major.MISC, BluetoothClass.Device.Major.UNCATEGORIZED };
        HashSet<Integer> filter = new HashSet<Integer>(Arrays.asList(mFilters));
        serverIntent.putExtra("bluetooth_class_filter", filter);

        // The picked address comes back under request 7 in onActivityResult.
        startActivityForResult(serverIntent, 7);
    }

    /**
     * True if the patient URI yields at least one row; a null cursor counts as no patient, and the
     * cursor is closed before returning.
     */
    private boolean hasPatientRecord(){
        Cursor cursor = getActivity().getContentResolver().query(
                Archive.Defaults.CONTENT_PATIENT_URI,
                new String[] { "_id" },
                null, null, null );

        boolean result = cursor != null && cursor.moveToFirst();
        if (cursor != null)
            cursor.close();

        return result;
    }

    private void onConnectClicked(View v) {
        // without a known device address the device has to be picked first (except in mode 3)
        if ((deviceAddress == null || "".equals(deviceAddress)) && communicatorMode != 3) {
            openDeviceList();
        } else {
            toggleConnection();
        }
    }

    /**
     * Sends the full recorderInfo when parameters are known; otherwise only the model and serial
     * from the last state message are sent.
     */
    private void openRecorderInfo(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), RecorderInfoActivity.class);

        if (recorderInfo!=null) {
            intent.putExtra("TITLE", getString(R.string.recorder_info_title));
            intent.putExtra("MODEL", recorderInfo.getModelIdStr());
            intent.putExtra("SERIAL_NUMBER", recorderInfo.getSerialNoStr());
            intent.putExtra("MEMORY_TYPE_VOL", recorderInfo.getFlashInfoStr());
            intent.putExtra("INDICATION", recorderInfo.getIndicationInfoStr());
            intent.putExtra("COM_INTERFACE", recorderInfo.getInterfaceInfoStr());
            intent.putExtra("FW_VERSION", recorderInfo.getSoftwareInfoStr());
            intent.putExtra("FW_ECG_MODULE", recorderInfo.getSoftwareEcgInfoStr());
            intent.putExtra("FW_BP_MODULE", recorderInfo.getSoftwareBpInfoStr());
            intent.putExtra("FW_SPO2_MODULE", recorderInfo.getSoftwareSpO2InfoStr());
            intent.putExtra("FW_DIC_MODULE", recorderInfo.getSoftwareDicInfoStr());
        } else {
            intent.putExtra("TITLE", getString(R.string.recorder_info_title));
            intent.putExtra("MODEL", deviceModel);
            intent.putExtra("SERIAL_NUMBER", deviceSerial);
        }

        // onActivityResult does nothing for request 6 except the 10012 result check.
        startActivityForResult(intent, 6);
    }

    private void openProtocolBuilder(View v) {
        // Returns without feedback while no parameters have arrived from the service.
        if (parameters==null)
            return;

        if (!hasPatientRecord()) {
            Toast.makeText(getActivity(), getString(R.string.select_patient_first), Toast.LENGTH_SHORT ).show();
            return;
        }

        // Current submax pulse, protocol kind and protocol string go out; edited values come back
        // under the same keys with request 8.
        Intent intent = new Intent(activity, BikeProtocolBuilderActivity.class);
        intent.putExtra("SUBMAX_PULSE", parameters.bikeParameters.submaxPulse);
        intent.putExtra("PROTOCOL_KIND", parameters.bikeParameters.protocolKind);
        intent.putExtra("PROTOCOL_STRING", parameters.bikeParameters.protocolString);
        startActivityForResult(intent, 8);
    }

    /**
     * The progress bar is visible only in state 2, so tapping it cancels a connect in progress.
     */
    private void onProgressBarClicked(View v) {
        serviceHelper.disconnect();
    }


    private void setParameters(Parameters parameters) {
        this.parameters = parameters;
        if (parameters != null)
            recorderInfo = parameters.recorderInfo;
        else
            recorderInfo = null;

        updateView();
    }

    //region Service ..
    //--------------------------------------------------------------------------------------------

    private void unbindRecorderService() {
        serviceHelper.unpairDevice();
    }

    //endregion Service ..

    //region View ..
    //--------------------------------------------------------------------------------------------

    private void updateView() {

        // Skips drawing when onCreateView runs before onActivityCreated has set activity, or when
        // the fragment is detached.
        if (activity == null) return;
        if (!isAdded()) return;

        int textColor = ContextCompat.getColor(activity, R.color.bike_status_text);
        String statusString;
        switch (connectState) {
            case 5:
                statusString = getString(R.string.bike_state_connected);
                textColor = defaultTextColor;
                break;
            case 6:
                statusString = getString(R.string.bike_state_disconnected);
                break;
            default:
                statusString = getString(R.string.bike_state_not_connected);
        }

        // Views are looked up through the activity, so any view the layout lacks is skipped.
        TextView textView = (TextView) activity.findViewById(R.id.text_status_view);
        if (textView != null) {
            textView.setText(statusString);
            textView.setTextColor(textColor);
        }

        // update progress bar status
        if (progressBar != null) {
            // State 2 shows the spinner and makes the button INVISIBLE rather than GONE, so it
            // keeps its layout space.
            progressBar.setVisibility((connectState == 2) ? View.VISIBLE : View.GONE);
        }

        if (connectButton != null) {
            connectButton.setVisibility((connectState == 2) ? View.INVISIBLE : View.VISIBLE);
            switch (connectState) {
                case 5:
                    connectButton.setImageResource(R.drawable.ic_bt_connected);
                    connectButton.setContentDescription(getString(R.string.disconnect_device));
                    break;
                case 6:
                    connectButton.setImageResource(R.drawable.ic_device_disconnected);
                    connectButton.setContentDescription(getString(R.string.disconnect_device));
                    break;
                default:
                    connectButton.setImageResource(R.drawable.ic_bt_search);
                    connectButton.setContentDescription(getString(R.string.select_device));
            }
        }

        BikeGraphView bikeGraphView = (BikeGraphView)activity.findViewById(R.id.bike_graph_view);
        if (bikeGraphView !=null){
            // Without parameters the graph gets a max pulse of 0 and a null protocol.
            bikeGraphView.setMaxPulse(parameters!=null ? parameters.bikeParameters.submaxPulse : 0);
            bikeGraphView.setDestPower(parameters == null ? null : parameters.bikeParameters.protocol);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );
        // If no activity is attached, serviceHelper stays null and nothing else is set up.
        if ( (activity = getActivity()) == null)
            return;

        // Binding and then asking for the communicator state leads to a 570 message that gives the
        // initial state.
        serviceHelper = new RecorderServiceHelper(activity, 1, this );
        serviceHelper.bindDeviceService();

        // получаем текущий цвет текста встроенной темы
        int[] attrs = {android.R.attr.textColorPrimary};
        TypedArray ta = activity.obtainStyledAttributes(attrs);
        defaultTextColor = ta.getColor(0, Color.BLACK);
        // The TypedArray has to be recycled after reading the colour.
        ta.recycle();

        serviceHelper.getCommunicatorManagerState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request 7 and unknown codes return early; only requests 6 and 8 reach the 10012 check
        // below.
        switch (requestCode){
            case 6:
                // do nothing
                break;
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String address = extras.getString("device_address");
                        // Only an OK result with extras triggers a connect; the helper then
                        // reports the new state in a 570 message.
                        serviceHelper.connectAddressService(address);
                    }
                }
                return;
            case 8:
                // parameters is cleared when the bike disconnects while the builder is open.
                if (resultCode == Activity.RESULT_OK && parameters != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        parameters.bikeParameters.submaxPulse = extras.getInt("SUBMAX_PULSE");
                        parameters.bikeParameters.protocolKind = extras.getInt("PROTOCOL_KIND");
                        parameters.bikeParameters.protocolString = extras.getString("PROTOCOL_STRING");
                        // The load list is rebuilt from the returned JSON so the graph and the
                        // service see a list matching protocolString.
                        parameters.bikeParameters.protocol = (new BikeProtocolPattern()).fromJson(parameters.bikeParameters.protocolString).getLoadList();
                    }
                    // Parameters are pushed to the service even when the result had no extras, so
                    // it gets the values unchanged.
                    serviceHelper.setParameters(parameters);
                }
                break;
            default:
                return;
        }
        // A 10012 result from the recorder info or protocol builder screens unbinds the device and
        // asks MainActivity to switch to mode 1.
        if (resultCode == 10012) {
            unbindRecorderService();
            if (activity instanceof MainActivity)
                ((MainActivity) activity).requestModeChange(1);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.fragment_bike_operation_param, container, false );

        connectButton = v.findViewById( R.id.bike_device_connect_button);
        // A missing button is only logged, because updateView checks connectButton for null.
        if (connectButton != null)
            connectButton.setOnClickListener( v1 -> onConnectClicked(v1) );
        else
            Log.e( TAG, "mBikeDeviceConnectButton == null" );

        ((ViewGroup) v.findViewById( R.id.recorder_group )).setOnClickListener( v12 -> openRecorderInfo(v12) );
        ((ViewGroup) v.findViewById( R.id.bike_parameters_group )).setOnClickListener( v13 -> openProtocolBuilder(v13) );

        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setOnClickListener( v14 -> onProgressBarClicked(v14));

        // On the first creation activity is still null here, so this call returns at once;
        // onActivityCreated and the first 570 message do the real drawing.
        updateView();

        return v;
    }

    @Override
    public void onDestroyView() {
        Log.e( TAG, "onDestroyView unbindDeviceService" );
        // Pairs with bindDeviceService in onActivityCreated.
        serviceHelper.unbindDeviceService();
        super.onDestroyView();
    }

    //endregion View ..

    @Override
    public boolean handleMessage( Message msg ) {
        // Messages arriving after the fragment is detached are reported as unhandled.
        if (!isAdded()){
            return false;
        }

        switch ( msg.what ) {
            case 5: {
                String str = "";
                switch ( msg.arg1 ) {
                    case 1:
                        // arg1 1 is a failed connect and 2 a lost connection; mode 3 selects the
                        // server wording instead of Bluetooth.
                        str = (communicatorMode!=3) ? getString(R.string.unable_to_connect) : getString(R.string.unable_to_connect_server);
                        break;
                    case 2:
                        str = (communicatorMode!=3) ? getString(R.string.bluetooth_connection_lost) : getString(R.string.server_connection_lost);
                        break;
                }
                Toast.makeText( activity, str, Toast.LENGTH_SHORT).show();
                return true;
            }

            //----------------------------------------
            case 570: {
                Bundle bundle = msg.getData();
                if (bundle!=null){
                    if (bundle.containsKey("COMMUNICATOR_MODE"))
                        communicatorMode = bundle.getInt("COMMUNICATOR_MODE");
                    if (bundle.containsKey("CONNECT_STATE")){
                        // The local variable shadows the field; after setConnectState the field
                        // holds the new value, and the log and check below read the field.
                        int connectState = bundle.getInt("CONNECT_STATE");
                        deviceAddress = bundle.getString("DEVICE_ADDRESS");
                        deviceModel = bundle.getString("DEVICE_MODEL");
                        deviceSerial = bundle.getString("DEVICE_SERIAL");

                        setConnectState(connectState);
                    }

                    // The options menu is rebuilt for each 570 message with a bundle, because it
                    // may depend on the new state.
                    activity.invalidateOptionsMenu();
                    Log.i( TAG, "MESSAGE_STATE_CHANGE: " + connectState );

                    // State 0 clears parameters; only for the first message does it also connect.
                    // For example, a first 0 calls connectAddressService(null), while a later 0
                    // only clears the data.
                    if (connectState == 0) {
                        // сбрасываем данные для устройства
                        setParameters(null);
                        if (firstState)
                            toggleConnection();
                    }
                    // Cleared after any 570 message with a bundle, even one without CONNECT_STATE.
                    firstState = false;

                    // PARAMETERS is applied after the state 0 reset, so a message that carries
                    // both state 0 and parameters keeps the new parameters.
                    if (bundle.containsKey("PARAMETERS"))
                        setParameters((Parameters) bundle.getSerializable("PARAMETERS"));
                }
                return true;
            }

            //----------------------------------------
            default:
                return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflated with the activity's menu inflater into the menu passed to the fragment.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_recorder_operation, menu);
    }
}
