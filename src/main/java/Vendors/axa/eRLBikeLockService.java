/*
 * Keeps one GATT client connection to a lock and turns its callbacks into local broadcasts that
 * carry no device address. Callers must call initialize before connect. Once
 * ACTION_GATT_SERVICES_DISCOVERED arrives, they can call enableTXNotification and
 * writeRXCharacteristicCommand. Both look up the eRL service on the current BluetoothGatt and
 * broadcast DEVICE_DOES_NOT_SUPPORT_ERL when it is absent. The connection state is written by
 * connect and by the callback, and isConnected reads it. disconnect ends the link but keeps the
 * client, while close releases it.
 */
package Vendors.axa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * Holds the GATT connection to an AXA eRL lock and reports it through LocalBroadcastManager with
 * the actions AxaScanner listens for. Commands go to the RX characteristic, and the lock answers
 * by notifying the TX characteristic.
 */
public class eRLBikeLockService {
    private static final String TAG = "eRLBikeLockService";

    /**
     * Action names for LocalBroadcastManager intents; only ACTION_DATA_AVAILABLE carries an extra,
     * the raw notified bytes under EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED = "com.MobiComm.Axa_eRL_Demo.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.MobiComm.Axa_eRL_Demo.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.MobiComm.Axa_eRL_Demo.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.MobiComm.Axa_eRL_Demo.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.MobiComm.Axa_eRL_Demo.EXTRA_DATA";
    public final static String DEVICE_DOES_NOT_SUPPORT_ERL = "com.MobiComm.Axa_eRL_Demo.DEVICE_DOES_NOT_SUPPORT_ERL";
    public final static String ACTION_ON_WRITE_CHAR = "com.MobiComm.Axa_eRL_Demo.ACTION_ON_WRITE_CHAR";

    public static final UUID ERL_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the lock to start sending TX notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used for the Bluetooth system service, for connectGatt and for the broadcast manager.
     */
    private final Context context;
    /**
     * Stays null until initialize succeeds, and connect refuses to run while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced by each connect and cleared by close; while it is null, every characteristic lookup
     * counts as eRL being unsupported.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds the BluetoothProfile constant from the latest callback, or STATE_CONNECTING straight
     * after connect.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Only the context is kept.
     */
    public eRLBikeLockService(Context context, AxaScanner axaScanner) {
        this.context = context;
    }

    /**
     * Every event is turned into a broadcast.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stores every new state, including connecting and disconnecting, so isConnected is
            // true only while the link is fully up.
            mConnectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts as soon as the link is up, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so listeners never get the cue to enable
            // notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only changes to the TX characteristic are forwarded.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Fires for every characteristic write, whatever its status, and reports neither the
            // status nor the characteristic. The descriptor write made by enableTXNotification
            // goes to onDescriptorWrite instead, so it does not trigger this.
            broadcastUpdate(new Intent(ACTION_ON_WRITE_CHAR));
        }
    };

    /**
     * Local broadcasts reach only receivers in this process that registered through the same
     * LocalBroadcastManager.
     */
    private void broadcastUpdate(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter, and connect then keeps returning
     * false.
     */
    public boolean initialize() {
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "No adapter or address to connect to.");
            return false;
        }
        // autoConnect is false, so this is a single direct attempt rather than waiting for the
        // lock to come into range.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, mGattCallback);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public boolean isConnected() {
        // Stays false until the callback reports STATE_CONNECTED.
        return mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Looks up a characteristic of the eRL service; a lock without it doesn't support eRL.
     */
    private BluetoothGattCharacteristic getERLCharacteristic(UUID uuid) {
        // A null connection and a lock that lacks the service both lead to a null characteristic.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(ERL_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            // Sent on every failed lookup, so each command to an unsupported lock raises it again.
            broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_ERL));
        }
        return characteristic;
    }

    /**
     * Both steps are needed: setCharacteristicNotification makes Android deliver
     * onCharacteristicChanged, and the descriptor write tells the lock to send.
     */
    public void enableTXNotification() {
        BluetoothGattCharacteristic txChar = getERLCharacteristic(TX_CHAR_UUID);
        BluetoothGattDescriptor descriptor = txChar == null ? null : txChar.getDescriptor(CCCD);
        if (descriptor == null) {
            // Returns quietly when TX or its descriptor is missing; a missing TX has already been
            // broadcast as unsupported.
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(txChar, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * The value is written as given, with no framing, and the outcome comes back through
     * ACTION_ON_WRITE_CHAR.
     */
    public void writeRXCharacteristicCommand(byte[] value) {
        BluetoothGattCharacteristic rxChar = getERLCharacteristic(RX_CHAR_UUID);
        if (rxChar != null) {
            rxChar.setValue(value);
            mBluetoothGatt.writeCharacteristic(rxChar);
        }
    }

    /**
     * The client is kept, so the callback still reports DISCONNECTED; close releases it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Clearing the field makes later commands broadcast DEVICE_DOES_NOT_SUPPORT_ERL until
            // connect opens a new client.
            mBluetoothGatt = null;
        }
    }
}
