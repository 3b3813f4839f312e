/*
 * Drives an unlock of an Omni-type Bluetooth LE lock from a React Native module. A name-filtered
 * LE scan passes found devices to BLEScannerModule, and maintenanceUnlock then picks one by MAC,
 * connects over GATT and runs a key, open and reply exchange. Two frame formats exist, chosen per
 * device by isOBL1; the choice sets command byte offsets, command builders and whether a step runs
 * in the GATT callback or in the local broadcast receiver. The exchange is a chain of write,
 * notification, decode, broadcast and next write, sharing the GATT handle, characteristics,
 * session key and UUIDs through fields. A Success UI update ends the session through tearDown.
 */
package Vendors.omni;

import BLEScanner.BLEScannerModule;
import BLEScanner.ScanRecord;

import Vendors.movatic.MovaticCheckout;
import Vendors.omni.ble.GattAttributes;
import Vendors.omni.utils.CRCUtil;
import Vendors.omni.utils.CommandUtilOBG1;
import Vendors.omni.utils.CommandUtilOBL1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.UUID;

public class OmniScanner {

    private static final String TAG = "omniSDK";

    //broadcasts
    private static final String ACTION_CONNECT_BLE = "com.pgt.bleDemo.ACTION_CONNECT_BLE";
    /**
     * Like the actions around it, this goes through LocalBroadcastManager, so it stays in this
     * process and is dispatched by broadcastReceiver.
     */
    private static final String ACTION_DISCONNECT = "com.pgt.bleDemo.ACTION_DISCONNECT";
    private static final String ACTION_GET_LOCK_STATUS = "com.pgt.bleDemo.lock.ACTION_GET_LOCK_STATUS";
    private static final String ACTION_BLE_LOCK_OPEN_STATUS = "com.pgt.bleDemo.lock.ACTION_BLE_LOCK_OPEN_STATUS";
    private static final String ACTION_GET_LOCK_KEY = "com.pgt.bleDemo.lock.ACTION_GET_LOCK_KEY";
    private static final String ACTION_LOCK_CLOSE = "com.pgt.bleDemo.lock.ACTION_LOCK_CLOSE";

    /**
     * These last three are posted only by GATT callbacks and only when isOBL1, to move the OBL1
     * steps onto the receiver.
     */
    private static final String ACTION_DESCRIPTOR_WROTE = "com.pgt.bleDemo.lock.ACTION_DESCRIPTOR_WROTE";
    private static final String ACTION_SERVICE_DISCOVERED = "com.pgt.bleDemo.lock.ACTION_SERVICE_DISCOVERED";
    private static final String ACTION_CHARACTERISTIC_CHANGED = "com.pgt.bleDemo.lock.ACTION_CHARACTERISTIC_CHANGED";

    private static final long SCAN_PERIOD = 10000;

    private boolean mScanning;
    private BluetoothAdapter mBluetoothAdapter;

    private String phoneNumber = "";
    private String token = "";

    /**
     * Stays true unless the chosen lock is named Movatic or Lock (case ignored); both key-request
     * builders receive it.
     */
    private boolean testLock = false;

    /**
     * Device chosen by maintenanceUnlock; retry reconnects to it after a status 133 failure.
     */
    private BluetoothDevice selectedDevice;

    //获取KEY
    public static final int HANDLER_GETKEY = 1;
    /**
     * Codes for handleMessage: HANDLER_GETKEY sends the open command, HANDLER_CLOSE the close
     * reply and HANDLER_OPEN the open reply.
     */
    public static final int HANDLER_CLOSE = 2;
    public static final int HANDLER_OPEN = 3;

    /**
     * Advertised name of the chosen lock, placed in the OBG1 key request; tearDown resets it to
     * empty.
     */
    private String peripheralName = "";

    /**
     * Set from the scan record in maintenanceUnlock and read by almost every later step to pick
     * offsets and builders.
     */
    private boolean isOBL1 = false;

    /**
     * Open GATT client; null before connecting and after tearDown or an OBL1 disconnect.
     */
    private BluetoothGatt mBLEGatt;
    /**
     * Looked up after service discovery; every command goes out through mBLEGCWrite and lock
     * replies arrive as notifications on mBLEGCRead.
     */
    private BluetoothGattCharacteristic mBLEGCRead;
    private BluetoothGattCharacteristic mBLEGCWrite;

    /**
     * True only for a lock named BleLock; sendOpenCommand then arms inUnlock.
     */
    private boolean newOBL1 = false;
    /**
     * Armed before the newer-OBL1 open write; the next onCharacteristicWrite reports Success and
     * clears it.
     */
    private boolean inUnlock = false;

    /**
     * Defaults to the new UUIDs; maintenanceUnlock resets all three for each lock before
     * connecting.
     */
    private UUID UUID_SERVICE = GattAttributes.NEW_UUID_SERVICE;
    private UUID UUID_CHARACTERISTIC_WRITE = GattAttributes.NEW_UUID_CHARACTERISTIC_WRITE;
    private UUID UUID_CHARACTERISTIC_READ = GattAttributes.NEW_UUID_CHARACTERISTIC_READ;

    /**
     * Session key byte from the lock's key reply; 0 until handKey stores one, and passed into
     * every later command builder.
     */
    private byte bleCKey = (byte) 0x00;

    private ReactApplicationContext reactContext;
    private BLEScannerModule bleScannerModule;

    /**
     * Only keeps the context and module; nothing is registered or scanned until startScan.
     */
    public OmniScanner(ReactApplicationContext reactContext, BLEScannerModule bleScannerModule){
        this.bleScannerModule = bleScannerModule;
        this.reactContext = reactContext;
    }

    /**
     * Registers the one receiver for all nine actions; maintenanceUnlock does not call this, so
     * startScan must have run first or the broadcast steps reach no one.
     */
    private void setup() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CONNECT_BLE);
        intentFilter.addAction(ACTION_LOCK_CLOSE);
        intentFilter.addAction(ACTION_GET_LOCK_KEY);
        intentFilter.addAction(ACTION_GET_LOCK_STATUS);
        intentFilter.addAction(ACTION_DISCONNECT);
        intentFilter.addAction(ACTION_CHARACTERISTIC_CHANGED);
        intentFilter.addAction(ACTION_DESCRIPTOR_WROTE);
        intentFilter.addAction(ACTION_SERVICE_DISCOVERED);
        intentFilter.addAction(ACTION_BLE_LOCK_OPEN_STATUS);

        LocalBroadcastManager.getInstance(reactContext).registerReceiver(broadcastReceiver, intentFilter);
    }


    /**
     * Order matters: the receiver is registered and the adapter fetched before scanLeDevice uses
     * it; matches then reach bleScannerModule through mLescanCallback.
     */
    public void startScan(){
        setup();
        initBLE();
        scanLeDevice(true);
    }

    /**
     * The GATT client is closed and the receiver unregistered before the error event goes out.
     */
    private void timedOut(){
        tearDown();
        sendUnlockError("Timed out.");
    }

    /**
     * The event carries only the vendor; the error text reaches the log alone.
     */
    private void sendUnlockError(String error) {
        Log.d(TAG, "Unlock error: " + error);

        WritableMap event = Arguments.createMap();
        event.putString("vendor", "omni");

        bleScannerModule.sendCheckoutErrorEvent(event);
    }

    /**
     * Ends a session: drops the receiver, closes and clears the GATT client, forgets the name and
     * stops scanning.
     */
    private void tearDown() {
        LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(broadcastReceiver);

        if (mBLEGatt != null) {
            mBLEGatt.close();
            mBLEGatt = null;
        }

        peripheralName = "";

        scanLeDevice(false);
    }

    /**
     * Tears down before reporting whether the pin is inserted.
     */
    private void sendLockStateCheckResponse(boolean inserted) {
        tearDown();
        WritableMap event = Arguments.createMap();
        event.putBoolean("pinInserted", inserted);

        bleScannerModule.sendLockPinStateEvent(event);
    }

    /**
     * Sends the checkout step to the module as a numeric state; any CHECKOUT_UI value not listed
     * is sent with no checkoutUIState.
     */
    public void UpdateUI(MovaticCheckout.CHECKOUT_UI ui){

        WritableMap state = Arguments.createMap();
        state.putInt("transitType", 22);
        state.putString("vendor", "omni");

        switch(ui){
            case Connecting:
                state.putInt("checkoutUIState", 6);
                break;
            case Success:
                state.putInt("checkoutUIState", 8);
                // Every successful path ends here, so Success is also where the connection and
                // receiver are released, before the event is sent.
                tearDown();
                break;
            case Countdown:
                state.putInt("checkoutUIState", 7);
                break;
        }

        bleScannerModule.updateUnlockSequence(state);
    }

    /**
     * Shows Connecting, refreshes the adapter and starts a new scan.
     */
    private void connectToLock(String macAddress){
        UpdateUI(MovaticCheckout.CHECKOUT_UI.Connecting);
        initBLE();
        scanLeDevice(true);
    }

    /**
     * Opens a fresh connection to the same device with the same callback; the failed handle was
     * already closed in onConnectionStateChange.
     */
    private void retry(){
        Log.i(TAG, "RETRYING CONNECTION");

        mBLEGatt = selectedDevice.connectGatt(reactContext, false, mGattCallback);
    }

    /**
     * Chooses the lock from scans the module already holds rather than waiting for the scan just
     * started, so the MAC must have been seen before this call.
     */
    public void maintenanceUnlock(String macAddress) {
        connectToLock(macAddress);
        BluetoothDevice found = null;
        byte[] scanRecord = null;

        for (ScanRecord record : bleScannerModule.getScans()){
            if (record.getDeviceMac().equalsIgnoreCase(macAddress)){
                Log.d("AXA", "AXA CONNECTING");
                found =  record.getDevice();
                scanRecord = record.getScanRecord();
                break;
            }
        }

        // A MAC that no scan found ends the unlock with an error.
        if (found == null) {
            scanLeDevice(false);
            sendUnlockError("No scanned lock has MAC " + macAddress);
            return;
        }

        String name = found.getName();
        Log.i(TAG, "FOUND DEVICE: " + name);
        scanLeDevice(false);

        // testLock starts true and is cleared only for locks named Movatic or Lock.
        testLock = true;
        peripheralName = name;

        if ("Movatic".equalsIgnoreCase(name) || "Lock".equalsIgnoreCase(name))
        {
            testLock = false;
        }

        // The frame format comes from scan-record bytes, not the name; a record whose bytes 29 to
        // 31 are all zero marks the lock as OBG1.
        isOBL1 = lockIsOBL1(scanRecord);
        newOBL1 = false;

        // "BleLock" is the newer OBL1 and uses the old UUIDs
        if ("BleLock".equalsIgnoreCase(name)) {
            newOBL1 = true;
            UUID_SERVICE = GattAttributes.OLD_UUID_SERVICE;
            UUID_CHARACTERISTIC_READ = GattAttributes.OLD_UUID_CHARACTERISTIC_READ;
            UUID_CHARACTERISTIC_WRITE = GattAttributes.OLD_UUID_CHARACTERISTIC_WRITE;
        } else {
            UUID_SERVICE = GattAttributes.NEW_UUID_SERVICE;
            UUID_CHARACTERISTIC_READ = GattAttributes.NEW_UUID_CHARACTERISTIC_READ;
            UUID_CHARACTERISTIC_WRITE = GattAttributes.NEW_UUID_CHARACTERISTIC_WRITE;
        }

        Log.d(TAG, "IS OBL1" + isOBL1);
        Log.d(TAG, "IS NEW OBL1" + newOBL1);
        Log.d(TAG, "TEST LOCK: " + Boolean.toString(testLock));

        // Kept so retry can reconnect without the scan data.
        selectedDevice = found;

        Log.i(TAG, "CONNECTING TO DEVICE: " + found.getAddress());
        // autoConnect is false, so Android attempts a direct connection; the session continues in
        // mGattCallback.
        mBLEGatt = found.connectGatt(reactContext, false, mGattCallback);
    }

    /**
     * Formats bytes as uppercase two-digit hex in brackets, e.g. {0x0A, 0xFF} gives [0A,FF];
     * deleting the last character removes the trailing comma.
     */
    private String getCommForHex(byte[] data)
    {
        StringBuilder hexComm = new StringBuilder();
        hexComm.append("[");
        for(int i = 0; i < data.length; i++){
            hexComm.append(String.format("%02X,", data[i]));
        }
        hexComm.deleteCharAt(hexComm.length()-1);
        hexComm.append("]");

        return hexComm.toString();
    }

    /**
     * Any nonzero byte at index 29, 30 or 31 means OBL1; the record must hold at least 32 bytes.
     */
    private boolean lockIsOBL1(byte[] scanRecord) {
        return scanRecord[29] != (byte) 0x00 ||
                scanRecord[30] != (byte) 0x00 ||
                scanRecord[31] != (byte) 0x00;
    }

    // handle a decoded command received from the lock
    private void handCommand(byte[] values) {
        // OBL1 frames carry the command byte at index 7 and OBG1 frames at index 3. A frame too
        // short to hold it is ignored.
        int commandIndex = isOBL1 ? 7 : 3;
        if (values.length <= commandIndex) {
            return;
        }
        byte command = values[commandIndex];

        //处理不同指令
        switch (command) {
            // Each known command byte goes to its handler; any other value is dropped without
            // reply.
            case (byte) 0x31:
                handLockStateResponse(values);
                break;
            case (byte) 0x11:
                handKey(values);
                break;
            case (byte)0x21:
                handLockOpen(values);
                break;
            case (byte) 0x22:
                handLockClose(values);
                break;
        }
    }

    /**
     * Stores the key at index 9 (OBL1) or 5 and broadcasts GET_LOCK_KEY; for either format the
     * receiver then calls sendOpenCommand, so the key is always set before an open is written.
     */
    private void handKey(byte[] values) {
        if (values.length <= (isOBL1 ? 9 : 5)) {
            return;
        }
        bleCKey = values[isOBL1 ? 9 : 5];
        Log.i(TAG, "handKey: key=0x" + String.format("%02X", bleCKey));
        sendLocalBroadcast(ACTION_GET_LOCK_KEY);
    }

    private void handLockClose(final byte[] values) {
        if (values.length <= (isOBL1 ? 9 : 13)) {
            return;
        }
        // On OBL1 the close is treated as success, which tears down once the receiver has
        // answered the close.
        if (isOBL1) {
            byte status = values[9];
            Intent intent = new Intent(ACTION_LOCK_CLOSE);
            intent.putExtra("status", (int) status);
            sendLocalBroadcast(intent);
        } else {
            // OBG1 close frames hold status at 5, a big-endian timestamp at 6 to 9 and a
            // big-endian run time at 10 to 13; e.g. 00 00 0E 10 at 10 to 13 gives runTime 3600.
            byte status = values[5];
            long timestamp = ((values[6] & 0xff) << 24) |
                    ((values[7] & 0xff) << 16) |
                    ((values[8] & 0xff) << 8) |
                    (values[9] & 0xff);
            int runTime = ((values[10] & 0xff) << 24) |
                    ((values[11] & 0xff) << 16) |
                    ((values[12] & 0xff) << 8) |
                    (values[13] & 0xff);
            Intent intent = new Intent(ACTION_LOCK_CLOSE);
            intent.putExtra("runTime", runTime);
            intent.putExtra("timestamp", timestamp);
            intent.putExtra("status", (int) status);
            sendLocalBroadcast(intent);
        }
    }

    /**
     * The offsets here do not depend on isOBL1, and at least ten bytes are required.
     */
    private void handLockOpen(byte[] values) {
        Log.d(TAG, "HAND LOCK OPEN");
        if (values.length <= 9) {
            return;
        }
        // Success is reported once the receiver has answered the open status, and it tears down
        // the connection and receiver.
        byte status = values[5];

        // Big-endian: bytes 5F 00 00 01 at 6 to 9 give 0x5F000001.
        long timestamp = ((values[6] & 0xff) << 24) |
                ((values[7] & 0xff) << 16) |
                ((values[8] & 0xff) << 8) |
                (values[9] & 0xff);

        // The receiver answers with sendOpenResponse, which writes only for OBG1, and then reports
        // Success.
        Intent intent = new Intent(ACTION_BLE_LOCK_OPEN_STATUS);
        intent.putExtra("status", (int) status);
        intent.putExtra("timestamp", timestamp);
        sendLocalBroadcast(intent);
    }

    /**
     * Status 0x01 broadcasts GET_LOCK_STATUS, which for OBL1 sends another status query and for
     * OBG1 sends the open command; any other status finishes as Success. On OBL1, each further
     * 0x01 reply sends another query.
     */
    private void handLockStateResponse(byte[] values) {
        if (values.length <= (isOBL1 ? 9 : 5)) {
            return;
        }
        Log.d(TAG, "HANDLE LOCK STATE RESPONSE " + String.format("%02X", values[5]));

        byte lockStatus = values[isOBL1 ? 9 : 5];

        if (lockStatus == (byte) 0x01)
            sendLocalBroadcast(ACTION_GET_LOCK_STATUS);
        else UpdateUI(MovaticCheckout.CHECKOUT_UI.Success);
    }

    //发送锁回复
    private void sendLockResp() {
        // Answers a close with the session key; the OBL1 branch checks mBLEGatt first, while the
        // OBG1 branch needs the connection and write characteristic already set.
        if (isOBL1) {

            byte[] lockComm = CommandUtilOBL1.getCRCLockCommand(1, bleCKey);

            if (mBLEGatt != null) {
                mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBLEGCWrite.setValue(lockComm);
                mBLEGatt.writeCharacteristic(mBLEGCWrite);
            }
        } else {
            byte[] lockComm = CommandUtilOBG1.getCRCLockCommand(bleCKey);
            Log.i(TAG, "sendOpenResponse: \u00e4\u00b8\u0160\u00e9\u201d\u0081\u00e5\u203a\u017e\u00e5\u00a4\u008d=" + getCommForHex(lockComm));
            mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBLEGCWrite.setValue(lockComm);
            mBLEGatt.writeCharacteristic(mBLEGCWrite);
        }
    }

    public void sendOpenResponse() {
        Log.d(TAG, "SEND OPEN RESPONSE");
        // Only OBG1 locks get an answer to the open result; for OBL1 nothing is written.
        if (!isOBL1) {
            byte[] openRes = CommandUtilOBG1.getCRCOpenResCommand(bleCKey);
            mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBLEGCWrite.setValue(openRes);
            mBLEGatt.writeCharacteristic(mBLEGCWrite);
        }
    }

    /**
     * mBluetoothAdapter stays null on a device without Bluetooth, and scanLeDevice needs it set.
     */
    private void initBLE() {
        // 初始化Bluetooth适配器。 通过Bluetooth管理器获取它。
        final BluetoothManager bluetoothManager =
                (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // 检查设备上是否支持蓝牙。
        if (mBluetoothAdapter == null) {
            return;
        }

        mBluetoothAdapter.isEnabled();
    }

    /**
     * LocalBroadcastManager delivers later on the main thread, so these steps run after the GATT
     * callback that posted them has returned. OBL1 uses this path for discovery setup,
     * notification setup, key request and frame decoding; OBG1 only for key, status, open and
     * close steps.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CONNECT_BLE.equals(intent.getAction())) {
                Log.e(TAG, "ACTION CONNECT BLE");
            } else if (ACTION_LOCK_CLOSE.equals(intent.getAction())) {
                Log.e(TAG, "ACTION LOCK CLOSE");
                // OBL1 answers the close and finishes at once; OBG1 only answers.
                if (isOBL1) {
                    sendLockResp();
                    UpdateUI(MovaticCheckout.CHECKOUT_UI.Success);
                } else {
                    handleMessage(HANDLER_CLOSE);
                }

            } else if (ACTION_GET_LOCK_STATUS.equals(intent.getAction())) {
                Log.i(TAG, "SEND OPEN COMMAND");
                // Reached after a 0x01 status reply: OBL1 asks again, OBG1 moves on to opening.
                if (isOBL1) {
                    checkLockStatus();
                } else {
                    sendOpenCommand();
                }
            } else if (ACTION_GET_LOCK_KEY.equals(intent.getAction())) {
                Log.e(TAG, "ACTION GET KEY");
                if (isOBL1) {
                    sendOpenCommand();
                } else {
                    handleMessage(HANDLER_GETKEY);
                }
            } else if (ACTION_DISCONNECT.equals(intent.getAction())) {
                Log.e(TAG, "ACTION DISCONNECT");
                // Only OBL1 releases the client on disconnect; OBG1 keeps mBLEGatt until tearDown.
                if (isOBL1) {
                    if (mBLEGatt != null) {
                        mBLEGatt.close();
                        mBLEGatt = null;
                    }
                }
            } else if (ACTION_SERVICE_DISCOVERED.equals(intent.getAction())) {
                //OBL1
                if (isOBL1) {
                    Log.i("TAG", "SERVICE DISCOVERED");

                    // Enables notification locally, then writes the standard client configuration
                    // descriptor so the lock starts sending notifications; the write's completion
                    // posts DESCRIPTOR_WROTE.
                    BluetoothGattService newService =
                            mBLEGatt.getService(UUID_SERVICE);
                    mBLEGCWrite = newService.getCharacteristic(UUID_CHARACTERISTIC_WRITE);
                    mBLEGCRead = newService.getCharacteristic(UUID_CHARACTERISTIC_READ);

                    mBLEGatt.setCharacteristicNotification(mBLEGCRead, true);

                    Log.i("TAG", "AFTER SLEEP");
                    BluetoothGattDescriptor descriptor = mBLEGCRead
                            .getDescriptor(GattAttributes.UUID_NOTIFICATION_DESCRIPTOR);
                    descriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBLEGatt.writeDescriptor(descriptor);
                }
            } else if (ACTION_BLE_LOCK_OPEN_STATUS.equals(intent.getAction())) {
                Log.e(TAG, "ACTION LOCK OPEN STATUS");
                // Status and timestamp are only logged; the flow continues the same whatever they
                // hold.
                int status = intent.getIntExtra("status", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);
                Log.i(TAG, "onReceive: status=" + status);
                Log.i(TAG, "onReceive: timestamp=" + timestamp);
                handleMessage(HANDLER_OPEN);
                UpdateUI(MovaticCheckout.CHECKOUT_UI.Success);
            } else if (ACTION_DESCRIPTOR_WROTE.equals(intent.getAction())) {
                if (isOBL1) {
                    Log.i(TAG, "STEP 4: REQUEST KEY");
                    // Sent only after the descriptor write completes, because a GATT client
                    // carries one operation at a time; the key reply comes back as a notification.
                    byte[] getKeyComm = CommandUtilOBL1.getCRCKeyCommand(1, (byte) 0x00, testLock);
                    mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    mBLEGCWrite.setValue(getKeyComm);
                    mBLEGatt.writeCharacteristic(mBLEGCWrite);
                }
            } else if (ACTION_CHARACTERISTIC_CHANGED.equals(intent.getAction())) {
                if(isOBL1) {
                    //进行校验
                    byte[] datas = intent.getByteArrayExtra("value");
                    if (datas.length == 2 && datas[0] == 0x20 && datas[1] == (byte) 0x00) {
                        // skip the two-byte 0x20 0x00 reply
                        return;
                    }
                    if (datas.length < 4) {
                        return;
                    }

                    // 预处理数据
                    byte[] values = new byte[datas.length - 2];
                    values[0] = datas[0];

                    if (CRCUtil.CheckCRC(datas)) {
                        Log.i(TAG, "onCharacteristicChanged: CRC success");
                        // Byte 1 minus 0x32 is the mask, XORed into every byte from 2 up to the
                        // last two; e.g. datas[1] = 0x35 gives mask 0x03, and a byte 0x12 decodes
                        // to 0x11.
                        values[1] = (byte) (datas[1] - 0x32);
                        for (int i = 2; i < datas.length - 2; i++) {
                            values[i] = (byte) ((values[1]) ^ datas[i]);
                        }

                        handCommand(values);
                    } else {
                        Log.i(TAG, "onCharacteristicChanged: CRC fail");
                    }
                }
            }
        }
    };

    /**
     * Both overloads only queue the intent; the receiver runs later on the main thread, not inside
     * the caller.
     */
    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(reactContext).sendBroadcast(new Intent(action));
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(reactContext).sendBroadcast(intent);
    }

    /**
     * The same callback object is passed to start and stop, which is how stopLeScan finds the
     * running scan; initBLE must have set the adapter first.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLescanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLescanCallback);
        }
    }

    /**
     * Forwards only OmniLock, BleLock and OmniBleLock (exact case) and Movatic and Lock (case
     * ignored); a device with no name never matches.
     */
    private BluetoothAdapter.LeScanCallback mLescanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            String name = bluetoothDevice.getName();
            if ("OmniLock".equals(name) ||
                    "BleLock".equals(name) ||
                    "OmniBleLock".equals(name) ||
                    "Movatic".equalsIgnoreCase(name) ||
                    "Lock".equalsIgnoreCase(name)) {
                bleScannerModule.deviceScanned(bluetoothDevice, rssi, 0, false, scanRecord, "Omni");
            }
        }
    };

    /**
     * Unlike scanLeDevice(false), accepts a null adapter and leaves mScanning and the receiver
     * untouched.
     */
    public void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLescanCallback);
        }
    }

    private void sendOpenCommand() {
        Log.d(TAG, "SEND OPEN COMMAND");

        byte[] openComm;

        if (isOBL1) {

            if (mBLEGatt != null) {

                // for the newer OBL1, report success once the write completes
                if (newOBL1) {
                    // inUnlock is set before the write so the completion callback cannot arrive
                    // first.
                    inUnlock = true;
                }

                openComm = CommandUtilOBL1.getCRCOpenCommand(1, bleCKey);

                mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBLEGCWrite.setValue(openComm);
                mBLEGatt.writeCharacteristic(mBLEGCWrite);
            }
        } else {

            if (mBLEGatt != null) {
                // The OBG1 command carries Unix time in seconds, e.g. a clock at 1234567890123 ms
                // gives 1234567890.
                long timestamp = System.currentTimeMillis() / 1000L;
                openComm = CommandUtilOBG1.getCRCOpenCommand(1, bleCKey, timestamp);
                Log.i(TAG, "sendOpenCommand: openComm=" + getCommForHex(openComm));
                mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBLEGCWrite.setValue(openComm);
                mBLEGatt.writeCharacteristic(mBLEGCWrite);

            }
        }
    }


    //检查锁状态
    private void checkLockStatus() {
        // Writes a status query built with the session key; its only caller is the OBL1 branch of
        // GET_LOCK_STATUS.
        Log.d(TAG, "CHECKING LOCK STATUS");

        byte[] lockStatus;

        if (isOBL1) {
            if (mBLEGatt != null) {

                lockStatus = CommandUtilOBL1.getCRCLockStatusCommand(1, bleCKey);

                mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBLEGCWrite.setValue(lockStatus);
                mBLEGatt.writeCharacteristic(mBLEGCWrite);
            }
        } else {
            if (mBLEGatt != null) {
                lockStatus = CommandUtilOBG1.getCRCLockStatusCommand(bleCKey);
                mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBLEGCWrite.setValue(lockStatus);
                mBLEGatt.writeCharacteristic(mBLEGCWrite);
            } else {
                Log.d(TAG, "GATT IS NULL");
            }
        }

    }

    /**
     * Any code other than the three HANDLER constants is only logged.
     */
    public void handleMessage(int message) {
        Log.e(TAG, "HANDLE MESSAGE " + message);
        switch (message) {
            case HANDLER_OPEN:
                sendOpenResponse();
                break;
            case HANDLER_CLOSE:
                sendLockResp();
                break;
            case HANDLER_GETKEY:
                sendOpenCommand();
                break;
        }
    }

    /**
     * Runs on a Bluetooth binder thread; OBL1 hands each step to the receiver by broadcast, while
     * OBG1 sets up notification and requests the key here directly.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Discovery starts right after connecting; the CONNECT_BLE broadcast only logs.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendLocalBroadcast(ACTION_CONNECT_BLE);
                gatt.discoverServices();
            } else if (status == 133) {
                gatt.close();
                retry();
            } else {
                Log.i(TAG, "onConnectionStateChange: ble disconnection");
                sendLocalBroadcast(ACTION_DISCONNECT);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "STEP 2: SERVICES DISCOVERED");
            if (isOBL1) {
                sendLocalBroadcast(ACTION_SERVICE_DISCOVERED);
            } else {
                // For OBG1, setCharacteristicNotification waits until onDescriptorWrite, after the
                // descriptor is written.
                BluetoothGattService service = gatt.getService(UUID_SERVICE);

                mBLEGCWrite = service.getCharacteristic(
                        UUID_CHARACTERISTIC_WRITE);
                mBLEGCRead = service
                        .getCharacteristic(UUID_CHARACTERISTIC_READ);

                BluetoothGattDescriptor descriptor = mBLEGCRead
                        .getDescriptor(GattAttributes.UUID_NOTIFICATION_DESCRIPTOR);
                descriptor
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBLEGatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            if (isOBL1) {
                Log.i(TAG, "STEP 3: DESCRIPTOR WROTE");
                sendLocalBroadcast(ACTION_DESCRIPTOR_WROTE);
            } else {
                gatt.setCharacteristicNotification(mBLEGCRead, true);
                Log.i(TAG, "onDescriptorWrite: request the ope key");
                // The OBG1 key request carries testLock and the advertised name; the key reply
                // then arrives in onCharacteristicChanged.
                byte[] getKeyComm = CommandUtilOBG1.getCRCKeyCommand(testLock, peripheralName);

                Log.i(TAG, "onDescriptorWrite: GET KEY COMM=" + getCommForHex(getKeyComm));
                mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBLEGCWrite.setValue(getKeyComm);
                mBLEGatt.writeCharacteristic(mBLEGCWrite);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "ON CHARACTERISTIC WRITE " + Integer.toString(status));
            // Every write completion clears inUnlock; for a newer OBL1 the first one after the
            // open write reports Success and tears down.
            if (inUnlock) {
                UpdateUI(MovaticCheckout.CHECKOUT_UI.Success);
                inUnlock = false;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "ON CHARACTERISTIC CHANGED");
            if (isOBL1) {
                // The value goes with the broadcast, since the next notification overwrites the
                // characteristic's own before the receiver runs.
                sendLocalBroadcast(new Intent(ACTION_CHARACTERISTIC_CHANGED).putExtra("value", characteristic.getValue()));
            } else {
                //处理收到的命令
                byte[] datas = characteristic.getValue();
                Log.i(TAG, "onCharacteristicChanged: values=" + getCommForHex(datas));
                //截取的坐标
                int start = 0;
                int length = 0;
                // Only the first 0xFE byte starts a frame. If none is found, or fewer than four
                // bytes follow it, length stays 0 and the packet is dropped.
                for (int i = 0; i < datas.length; i++) {
                    if ((datas[i] & (byte) 0xFF) == (byte) 0xFE) {
                        if (i + 4 >= datas.length) {
                            break;
                        }
                        start = i;
                        // Frame length is the decoded byte at i+1 XORed with the byte at i+4, plus
                        // 7; e.g. 0x35 and 0x01 give (0x03 ^ 0x01) + 7 = 9 bytes from start.
                        length = (((datas[i + 1] - 0x32) & 0xff) ^ (datas[i + 4] & 0xff)) + 7;
                        break;
                    }
                }
                if (length == 0 || start + length > datas.length) {
                    return;
                }
                // The CRC is checked over the cut frame only, not the whole packet.
                byte[] temp = new byte[length];
                System.arraycopy(datas, start, temp, 0, length);

                byte[] values = new byte[datas.length - 2];
                values[0] = datas[0];
                //进行校验
                if (CRCUtil.CheckCRC(temp)) {

                    // Same decoding as the OBL1 receiver: mask is byte 1 minus 0x32, XORed into
                    // bytes 2 through length minus 3 of temp.
                    values[1] = (byte) (temp[1] - 0x32);
                    for (int i = 2; i < temp.length - 2; i++) {
                        values[i] = (byte) ((values[1]) ^ temp[i]);
                    }

                    handCommand(values);
                } else {
                    Log.i(TAG, "onCharacteristicChanged: CRC\u00e6 \u00a1\u00e9\u00aa\u0152\u00e5\u00a4\u00b1\u00e8\u00b4\u00a5");
                }

            }

        }

    };

}
