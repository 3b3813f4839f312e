/*
 * Finds BLE locks by advertised name, reports them to the shared scanner module, and drives one
 * lock through an eRLBikeLockService. The constructor runs ble_init, which creates the service and
 * registers two receivers: a system one for pairing and bond changes, and a local-broadcast one
 * for the service's GATT events. maintenanceUnlock picks the scanned record whose serial matches
 * and connects to it. The resulting broadcasts set mState, enable notifications and read the lock
 * bit into mLockState. openLock and closeLock write one-byte or key-part commands, UpdateUI pushes
 * checkout states to the React bridge, and disconnect or finish drop the service and unregister
 * both receivers.
 */
package Vendors.axa;

import BLEScanner.BLEScannerModule;
import BLEScanner.ScanRecord;

import Vendors.movatic.MovaticBLE;
import Vendors.movatic.MovaticCheckout;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import java.util.LinkedList;

public class AxaScanner {

    public final static String TAG = "AXA";

    private BluetoothAdapter mBtAdapter = null;

    /**
     * Set by ble_init and nulled by finish; openLock, closeLock, updateLockState and disconnect
     * check it for null before use.
     */
    private eRLBikeLockService mService = null;

    /**
     * Chosen in maintenanceUnlock from the matching scan record; the connected handler and the
     * bond-state branch of the pairing receiver read it.
     */
    private BluetoothDevice mDevice = null; //remote device

    /**
     * Moves to ERL_PROFILE_CONNECTED or ERL_PROFILE_DISCONNECTED only through the GATT connect and
     * disconnect broadcasts.
     */
    private int mState = ERL_PROFILE_DISCONNECTED;

    private static final int STATE_OFF = 10;

    TextView mRemoteRssiVal;
    RadioGroup mRg;

    private final static int ERL_PROFILE_CONNECTED = 20;
    private final static int ERL_PROFILE_DISCONNECTED = 21;
    private final static int ERL_PROFILE_READY = 10;

    private int mConnectTo = CONNECT_NONE;
    private final static int CONNECT_NONE = 1;
    private final static int CONNECT_LOCK = 2;
    private static final int SETTINGS_ACTIVITY = 100;

    /**
     * FIFO of command bytes; dequeCommand removes the head each time the service reports a
     * finished characteristic write.
     */
    private LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();

    private boolean mScanning = false;

    private Button btnConnectLock;

    /**
     * Taken from bit 0 of the first byte of each data notification; gotLockState turns true once
     * any notification has arrived.
     */
    private boolean mLockState = false;
    private boolean gotLockState = false;
    /**
     * Fallback PIN for the pairing receiver when the request carries no pairing-key extra.
     */
    private int mPassKeyInt;
    private String mMasterCertAscii;
    private byte[] mMasterCertBinary;

    private int mOTPasskeyNr;
    /**
     * Hex strings sent one per command while mPasskeyType is "otp"; mOTPasskeyNr is the index of
     * the next unsent part.
     */
    private String[] mOTPKeyparts;
    private String mPasskeyType;
    /**
     * Set true when dequeCommand hands a command to the service, and false when the write-complete
     * broadcast arrives.
     */
    private Boolean mWaitingWriteChar;

    private ProgressDialog barProgressDialog;
    private Context context;
    private BLEScannerModule bleScannerModule;
    private String macAddress;

    /**
     * Answers system pairing requests by supplying the PIN itself. Any exception is logged, so a
     * failed automatic pairing does not escape the receiver.
     */
    private final BroadcastReceiver mPairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if(action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                try {
                    BluetoothDevice tmpDevice = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // The key is sent as decimal text, so 4321 becomes the UTF-8 bytes of "4321".
                    int pin = i.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", mPassKeyInt);
                    String pinString = "" + pin;
                    tmpDevice.setPin(pinString.getBytes("UTF-8"));

                    updateLockState("ACTION_PAIRING_REQUEST received " + pin);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurs when trying to auto pair");
                    e.printStackTrace();
                }
            }



            // mDevice is null until maintenanceUnlock picks a device; the exception that follows
            // is caught and logged.
            if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                try {
                    updateLockState("ACTION_BOND_STATE_CHANGED" + mDevice.getBondState());
                } catch (Exception e) {
                    Log.e(TAG, "Error occurs when trying to auto pair");
                    e.printStackTrace();
                }
            }
        }
    };


    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_EDIT_SETTINGS = 3;
    private static final int REQUEST_ENABLE_LOCATION = 4;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Forwards a device only if it has a name starting with "axa" in any letter case, so "AXA
     * lock" passes and unnamed devices are dropped; the scan record and RSSI go to the scanner
     * module unchanged.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    if (device.getName() != null) {
                        if (device.getName().toLowerCase().startsWith("axa")) {
                            Log.d(TAG, "FOUND AXA");
                            bleScannerModule.deviceScanned(device, rssi, 0, false, scanRecord, "Axa");
                        }
                    }
                }
            };

    /**
     * Registered through LocalBroadcastManager, so only in-process broadcasts from the service
     * arrive. The connect and disconnect handlers post their work to the UI thread.
     */
    private final BroadcastReceiver ERLStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.MobiComm.Axa_eRL_Demo.ACTION_GATT_CONNECTED")) {
                UiThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateUI(MovaticCheckout.CHECKOUT_UI.Connected);
                        Log.d(TAG, "ERL_CONNECT_MSG");
                        if (mConnectTo == CONNECT_LOCK) {
                            btnConnectLock.setText("Disconnect");
                        }
                        updateLockState(mDevice.getName() + " - ready");
                        mState = ERL_PROFILE_CONNECTED;
                    }
                });
            }

            if (action.equals("com.MobiComm.Axa_eRL_Demo.ACTION_GATT_DISCONNECTED")) {
                UiThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "ERL_DISCONNECT_MSG");
                        updateLockState("Not Connected");
                        mState = ERL_PROFILE_DISCONNECTED;
                        // The service is closed but the reference kept, so a later
                        // maintenanceUnlock skips ble_init and connects through the same object.
                        if (mService != null) {
                            mService.close();
                        }
                    }
                });
            }

            if (action.equals("com.MobiComm.Axa_eRL_Demo.ACTION_GATT_SERVICES_DISCOVERED")) {
                // TX notifications are enabled only after service discovery; the data-available
                // handler below depends on them.
                mService.enableTXNotification();
            }

            if (action.equals("com.MobiComm.Axa_eRL_Demo.ACTION_DATA_AVAILABLE")) {
                final byte[] txValue = intent.getByteArrayExtra("com.MobiComm.Axa_eRL_Demo.EXTRA_DATA");


                Log.d(TAG, "got " + txValue[0]);
                // Only bit 0 counts: 0x03 sets mLockState true and 0x02 sets it false. Passing
                // null to updateLockState keeps the previous message.
                if((txValue[0] & 0x01) == 0)
                    mLockState = false;
                else
                    mLockState = true;
                gotLockState = true;
                updateLockState(null);

                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }


            // Starts an if/else-if chain apart from the plain ifs above; each action string
            // matches at most one branch either way.
            if (action.equals("com.MobiComm.Axa_eRL_Demo.DEVICE_DOES_NOT_SUPPORT_ERL")) {
                updateLockState("Device doesn't support eRL. Disconnecting");
                disconnect();
            }

            else if ("com.MobiComm.Axa_eRL_Demo.ACTION_ON_WRITE_CHAR".equals(action)) {
                Log.d(TAG, "Received broadcast ON_WRITE_CHAR");
                dequeCommand();
                mWaitingWriteChar = false;
            }

            else if ("com.MobiComm.Axa_eRL_Demo.ACTION_BOND_STATE_CHANGED".equals(action)) {
                // A missing extra defaults to 0, which matches none of the bond constants, so
                // nothing is logged.
                int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

                if (bond_state == BluetoothDevice.BOND_BONDED) {
                    Log.d(TAG, "Bond state changed: BONDED");
                }
                else if (bond_state == BluetoothDevice.BOND_BONDING) {
                    Log.d(TAG, "Bond state changed: BONDING");
                }
                else if (bond_state == BluetoothDevice.BOND_NONE) {
                    Log.d(TAG, "Bond state changed: NOT BONDED");
                }
            }
        }
    };

    /**
     * Lists exactly the seven actions that ERLStatusChangeReceiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.MobiComm.Axa_eRL_Demo.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.MobiComm.Axa_eRL_Demo.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.MobiComm.Axa_eRL_Demo.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.MobiComm.Axa_eRL_Demo.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.MobiComm.Axa_eRL_Demo.DEVICE_DOES_NOT_SUPPORT_ERL");
        intentFilter.addAction("com.MobiComm.Axa_eRL_Demo.ACTION_ON_WRITE_CHAR");
        intentFilter.addAction("com.MobiComm.Axa_eRL_Demo.ACTION_BOND_STATE_CHANGED");

        return intentFilter;
    }
    private String msg = "";

    /**
     * ble_init registers both receivers right away, so they stay registered until disconnect, or a
     * failed startScan, runs finish. Passkey mode starts as "pin" with the OTP index at 0.
     */
    public AxaScanner(BLEScannerModule bleScannerModule, Context context){
        this.bleScannerModule = bleScannerModule;
        this.mPasskeyType = "pin";
        this.mWaitingWriteChar = false;
        this.mOTPasskeyNr = 0;
        this.context = context;
        ble_init();
    }

    /**
     * mBluetoothAdapter is assigned only in startScan, so this does nothing if AXA's scan never ran.
     */
    public void stopScan(){
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

    }

    /**
     * Reads the adapter again on every call. Without an adapter it calls finish, dropping the
     * service and receivers, and returns without scanning. Results reach the scanner module
     * through mLeScanCallback.
     */
    public void startScan(){

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            finish();
            return;
        }
        updateLockState("Connecting...");
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }


    /**
     * Logs the bond state of mDevice, which must already be set by maintenanceUnlock.
     */
    private void handleBonding() {
        int devBondState = mDevice.getBondState();

        if (devBondState == BluetoothDevice.BOND_BONDED) {
            Log.d(TAG, "device is BONDED");
        }
        else if (devBondState == BluetoothDevice.BOND_BONDING) {
            Log.d(TAG, "device is BONDING");
        }
        else {
            Log.d(TAG, "device is NOT BONDED");
        }
    }

    /**
     * Does nothing on an empty queue, and a null entry is removed and logged rather than written.
     * Needs mService to be non-null.
     */
    private void dequeCommand() {
        if (mWriteQueue.size() > 0) {
            byte[] writeCommand = mWriteQueue.remove(0);

            if (writeCommand != null) {
                mWaitingWriteChar = true;
                mService.writeRXCharacteristicCommand(writeCommand);
            } else {
                Log.d(TAG, "error item was null, not writing characteristic");
            }
        }
    }

    /**
     * The pairing receiver is registered with the context, so it gets system-wide pairing and bond
     * broadcasts. The GATT receiver only hears local broadcasts.
     */
    private void ble_init() {
        Log.d(TAG, "ble_init()");

        mService = new eRLBikeLockService(context, this);

        IntentFilter pairingIntentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        pairingIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(mPairingRequestReceiver, pairingIntentFilter);
        LocalBroadcastManager.getInstance(context).registerReceiver(ERLStatusChangeReceiver, makeGattUpdateIntentFilter());
        mService.initialize();
    }

    /**
     * After this mService is null, so openLock, closeLock and updateLockState do nothing until
     * maintenanceUnlock makes a new service.
     */
    private void finish() {
        Log.d(TAG, "finish()");
        // Unregistering a receiver that is not registered throws, for example when disconnect runs
        // after a failed startScan already ran finish. The catch logs it so mService is still
        // cleared.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(ERLStatusChangeReceiver);
            context.unregisterReceiver(mPairingRequestReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        mService = null;
    }

    public void updateLockState(String msg){

        // A null msg re-logs the last message, as the data-available handler relies on.
        if(msg!=null){
            this.msg = msg;
        }

        Log.d(TAG,this.msg);

        if (mService != null) {
            mService.isConnected();
        }
    }

    /**
     * Connects to the first scan record whose serial equals the given one ignoring case, so "ab12"
     * matches "AB12". Records without a serial are skipped. If nothing matches, no connection
     * starts and the UI stays at Connecting.
     */
    public void maintenanceUnlock(String unlockCode, String serial, String prelockUrl, String unlockUrl, String bikeName){
        this.unlockCode = unlockCode;
        this.axaSerialNumber = serial;
        UpdateUI(MovaticCheckout.CHECKOUT_UI.Connecting);
        Log.d(TAG, "SERIAL NUMBER: " + serial);
        // A service dropped by finish() is made again, with both receivers.
        if (mService == null) {
            ble_init();
        }
        for(ScanRecord scan : bleScannerModule.getScans()){
            if (scan.getSerialNumber()!= null && scan.getSerialNumber().equalsIgnoreCase(serial)) {
                Log.d(TAG,"AXA CONNECTING");
                mDevice = scan.getDevice();
                mService.connect(scan.getDeviceMac());

                break;
            }


        }

    }

    private String unlockCode = "";
    private String axaSerialNumber = "";

    /**
     * Acts only while the service reports a connection. In pin mode it writes the single byte 0.
     * In otp mode it writes the next key part and advances the index. Once all parts are used, it
     * writes the default {0x00}.
     */
    public void openLock(){

        Log.d(TAG,"OPEN LOCK");
        if (mService != null  && mService.isConnected()){
            byte[]lockCmd = {0x00};

            if (mPasskeyType == "otp") {
                if (mOTPasskeyNr < mOTPKeyparts.length) {
                    lockCmd = MovaticBLE.hexStringToByteArray(mOTPKeyparts[mOTPasskeyNr]);
                    mOTPasskeyNr++;
                }
            } else {
                lockCmd[0] = 0;
            }

            mService.writeRXCharacteristicCommand(lockCmd);
            Log.d(TAG,"eRL Open CMD");
        }
    }

    /**
     * Same as openLock but writes byte 1 in pin mode. Both methods advance the same OTP index, so
     * opens and closes use up one shared sequence of parts.
     */
    public void closeLock(){

        Log.d(TAG,"CLOSE LOCK");
        if (mService != null  && mService.isConnected()){
            byte[] lockCmd = {0x00};

            if (mPasskeyType == "otp") {
                if (mOTPasskeyNr< mOTPKeyparts.length) {
                    lockCmd = MovaticBLE.hexStringToByteArray(mOTPKeyparts[mOTPasskeyNr]);
                    mOTPasskeyNr++;
                }
            } else {
                lockCmd[0] = 1;
            }
            mService.writeRXCharacteristicCommand(lockCmd);
            Log.d(TAG,"eRL Close CMD");
        }
    }

    /**
     * Always sends the fixed transitType and vendor fields. Four enum values add their own
     * checkoutUIState number; any other value sends the map without that field.
     */
    public void UpdateUI(MovaticCheckout.CHECKOUT_UI checkout_ui){
        WritableMap returnObject = Arguments.createMap();
        returnObject.putInt("transitType", 22);
        returnObject.putString("vendor", "omni");

        switch(checkout_ui){
            case Connecting:
                returnObject.putInt("checkoutUIState", 6);
                break;
            case Countdown:
                returnObject.putInt("checkoutUIState", 7);
                break;
            case Success:
                returnObject.putInt("checkoutUIState", 8);
                break;
            case Connected:
                returnObject.putInt("checkoutUIState", 30);
        }

        bleScannerModule.updateUnlockSequence(returnObject);
    }

    /**
     * Because finish runs afterwards, mService is null from here on, until maintenanceUnlock
     * rebuilds it through ble_init.
     */
    public void disconnect(){
        if (mService != null) {
           mService.disconnect();
        }

        finish();
    }

}
