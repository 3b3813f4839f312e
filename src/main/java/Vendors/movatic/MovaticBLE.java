/*
 * Connects to one BLE lock device, sends GATT reads and writes to it, and reports the results as
 * local broadcast intents, with voltage and charge state sent to BLEScannerModule instead. Callers
 * connect first, wait for CONNECTED, call discoverServices, and only then use the service's
 * characteristics. A successful discovery starts a chain of reads: message count, then battery
 * voltage, then charge state. Each read is started from the callback of the one before, so only
 * one GATT operation is outstanding at a time. The field mBluetoothGatt is shared by every method
 * and is replaced when a status 133 or 62 disconnect triggers a reconnect.
 */
package Vendors.movatic;

import BLEScanner.BLEScannerModule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class MovaticBLE {
    /**
     * Turns GATT events into broadcasts and starts the next read in the chain. Android delivers
     * these callbacks on a background thread, not the main thread.
     */
    class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Clearing the flag lets a later 133 or 62 drop trigger one more reconnect. After
                // a failed reconnect the flag stays true until some connect succeeds.
                reconnecting = false;
                broadcastUpdate(ACTION_GATT_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // For these two statuses the old client is closed and one new one is opened, with
                // no DISCONNECTED broadcast. If that attempt fails too, the drop is broadcast.
                if((status == 133 || status == 62) && !reconnecting)//Disconnects with error 133 or 62 trigger a reconnect
                {
                    // Setting the flag first makes a second 133 or 62 drop during this attempt
                    // fall through to the DISCONNECTED broadcast instead of looping.
                    reconnecting = true;
                    mBluetoothGatt.close();
                    Log.d("62 or 133 ISSUE", "Attempt to reconnect");
                    // The new client replaces the field, so discovery, reads, writes and close all
                    // act on it from here on. The same callback object keeps receiving its events.
                    mBluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);//Attempt to reconnect

                }
                else
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("GATT SUCCESS","GATT SUCCESS");
                // First link of the read chain. Its result arrives in onCharacteristicRead, which
                // starts the voltage read.
                readMessageCount();
                broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES);
            } else {
                broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES_FAILED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(buttonCharacteristic)) {
                // Only a first byte of 1 counts as pressed. Any other value is reported as
                // released.
                if (characteristic.getValue()[0] == 1) {
                    broadcastUpdate(BTN_PRESSED);
                } else {
                    broadcastUpdate(BTN_RELEASED);
                }
            }
            if (characteristic.getUuid().equals(messageCountCharacteristic))
            {
                Log.e("CHARACTERISTIC READ: ","Message count");
                try {
                    ByteBuffer msgCountBuffer = ByteBuffer.wrap(characteristic.getValue());
                    msgCountBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Reads four bytes little-endian. For example, bytes 05 00 00 00 give 5. A
                    // value shorter than four bytes throws BufferUnderflowException and lands in
                    // the catch below.
                    int messageCount = msgCountBuffer.getInt();
                    Log.e("MESSAGE COUNT: ", "MESSAGE COUNT READ: " + Integer.toString(messageCount));
                    broadcastUpdate("com.a2bbikeshare.userapp.MovaticBLE.MESSAGE_COUNT_READ", messageCount);
                    // Next link of the chain, started only after the count was decoded.
                    readBatteryVoltage();
                }catch(Exception e)
                {
                    Log.e("MESSAGE COUNT: ", "FAILED TO READ MESSAGE COUNT");
                    // On failure the count goes out as 0, so receivers can't tell it from a real
                    // zero. The chain stops here, so voltage and charge state are not read.
                    broadcastUpdate("com.a2bbikeshare.userapp.MovaticBLE.MESSAGE_COUNT_READ", 0);
                }


            }
            else if(characteristic.getUuid().equals(voltageCharacteristic))
            {
                Log.e("CHARACTERISTIC READ ", " Voltage read");
                // A failed read or one shorter than two bytes sends no voltage, and the charge
                // state is still read.
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null && characteristic.getValue().length >= 2) {
                    ByteBuffer voltageCharacteristic = ByteBuffer.wrap(characteristic.getValue());
                    voltageCharacteristic.order(ByteOrder.LITTLE_ENDIAN);
                    // A signed 16-bit little-endian value. For example, bytes 10 0E give 0x0E10,
                    // which is 3600. Raw values above 32767 come out negative, and bytes past the
                    // second are ignored.
                    short battVoltage = voltageCharacteristic.getShort();
                    WritableMap voltageMap = Arguments.createMap();
                    voltageMap.putInt("voltage", battVoltage);
                    bleScannerModule.sendVoltageReadEvent(voltageMap);
                }
                readChargeState();
            }
            else if(characteristic.getUuid().equals(chargeStateCharacteristic))
            {
                Log.e("CHARACTERISTIC READ ", " Charge state read");
                // Last link of the chain. A failed or empty read ends it without sending any
                // event.
                if (status != BluetoothGatt.GATT_SUCCESS || characteristic.getValue() == null || characteristic.getValue().length == 0) return;
                ByteBuffer chargeCharacteristic = ByteBuffer.wrap(characteristic.getValue());
                chargeCharacteristic.order(ByteOrder.LITTLE_ENDIAN);
                // Only the first byte counts: any nonzero value means charging.
                boolean charging = (chargeCharacteristic.get(0) != 0);
                WritableMap chargingMap =  Arguments.createMap();
                chargingMap.putBoolean("charging", charging);
                bleScannerModule.sendChargeStateReadEvent(chargingMap);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("MV","MV: AES failure code: " + status + "\n\n MAC: " + macAddress);
            // Only writes to the AES characteristic are reported. Completions for any other
            // characteristic are dropped.
            if (!characteristic.getUuid().equals(aesWriteCharacteristic)) return;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(AES_WRITE_SUCCESS);
                return;
            }
            else {
                // The report is wrapped so that an exception thrown by it can't stop the
                // AES_WRITE_FAILED broadcast below.
                try {
                    sendErrorMessage("AES failure code: " + status + "\n\n MAC: " + macAddress, macAddress);
                }catch(Exception e)
                {
                    Log.e("Error Reporting." ,"Failed to send error report.");
                }
            }
            broadcastUpdate(AES_WRITE_FAILED);

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Reported for any descriptor write. The only one issued here is the button
            // notification setup.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(DESCRIPTOR_WROTE);
            } else {
                broadcastUpdate(DESCRIPTOR_WROTE_FAILED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Arrives only after setupBTNNotifications has enabled notifications. Decoded the same
            // way as a button read.
            if (!characteristic.getUuid().equals(buttonCharacteristic)) return;
            if (characteristic.getValue()[0] == 1) {
                broadcastUpdate(BTN_PRESSED);
            } else {
                broadcastUpdate(BTN_RELEASED);
            }
        }
    }

    /**
     * Intent actions that receivers registered with LocalBroadcastManager filter on.
     */
    public static final String ACTION_GATT_CONNECTED = "com.a2bbikeshare.userapp.MovaticBLE.CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.a2bbikeshare.userapp.MovaticBLE.DISCONNECTED";
    public static final String ACTION_GATT_DISCOVERED_SERVICES = "com.a2bbikeshare.userapp.MovaticBLE.SERVICE_DISCOVER_SUCCESS";
    public static final String ACTION_GATT_DISCOVERED_SERVICES_FAILED = "com.a2bbikeshare.userapp.MovaticBLE.SERVICE_DISCOVER_FAILED";
    /**
     * Each 16-bit value is placed in the Bluetooth Base UUID. For example, this one equals
     * 000019a2-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID a2bService = new UUID(0x000019A200001000L, 0x800000805F9B34FBL);
    private static final UUID aesWriteCharacteristic = new UUID(0x00009F0200001000L, 0x800000805F9B34FBL);

    private static final UUID messageCountCharacteristic = new UUID(0x00009F0400001000L, 0x800000805F9B34FBL);

    // button pressed: 1 char
    private static final UUID buttonCharacteristic = new UUID(0x00002B0100001000L, 0x800000805F9B34FBL);
    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor.
     */
    private static final UUID notifyDescriptor = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);
    /**
     * The standard configuration value that turns notifications on, low byte first.
     */
    private final byte[] BTNNotifyOn = {0x01, 0x00};
    // authentication code
    private String authToken = "";

    /**Battery characteristic*/
    private static final UUID voltageCharacteristic = UUID.fromString("00009f03-0000-1000-8000-00805f9b34fb");
    private static final UUID chargeStateCharacteristic = UUID.fromString("00009f05-0000-1000-8000-00805f9b34fb");




    public static final String BTN_PRESSED = "com.a2bbikeshare.userapp.MovaticBLE.BTN_PRESSED";
    public static final String BTN_RELEASED = "com.a2bbikeshare.userapp.MovaticBLE.BTN_RELEASED";
    public static final String DESCRIPTOR_WROTE = "com.a2bbikeshare.userapp.MovaticBLE.DESCRIPTOR_WROTE";

    public static final String DESCRIPTOR_WROTE_FAILED = "com.a2bbikeshare.userapp.MovaticBLE.DESCRIPTOR_WROTE_FAILED";

    public static final String AES_WRITE_SUCCESS = "com.a2bbikeshare.userapp.MovaticBLE.AES_WRITE_SUCCESS";
    public static final String AES_WRITE_FAILED = "com.a2bbikeshare.userapp.MovaticBLE.AES_WRITE_FAILED";


    //Private BLE Vars
    private BluetoothGatt mBluetoothGatt;
    /**
     * A single instance serves both the first connect and any reconnect.
     */
    private final BluetoothGattCallback mGattCallback = new GattCallback();
    // Set while the one reconnect after a status 133 or 62 disconnect runs.
    private boolean reconnecting = false;

    /**
     * Kept so the 133/62 path can call connectGatt again on the same device.
     */
    BluetoothDevice bluetoothDevice = null;


    /**
     * Receives only the voltage and charge-state events. Everything else goes out by broadcast.
     */
    BLEScannerModule bleScannerModule = null;
    private Context context;

    public MovaticBLE(Context context, BLEScannerModule bleScannerModule)
    {
        // Used both for connectGatt and for the LocalBroadcastManager instance.
        this.context = context;
        this.bleScannerModule = bleScannerModule;
    }

    public BluetoothDevice getDeviceFromString(String address)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice accepts only an upper-case address and throws IllegalArgumentException
        // on a malformed one.
        return  adapter.getRemoteDevice(address.toUpperCase());
    }
    private void broadcastUpdate(final String action, int messageCount) {
        final Intent intent = new Intent(action);
        // Receivers read the value from the "messageCount" extra.
        intent.putExtra("messageCount", messageCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void discoverServices()
    {
        // With no client, this only logs: no failure broadcast is sent, so a caller waiting for
        // one gets nothing.
        if(mBluetoothGatt == null )Log.d("Null", "NULL GATT");
        else mBluetoothGatt.discoverServices();
    }




    /**
     * Which lookup failed before a request could be issued. None means only that the request was
     * handed to the stack.
     */
    enum GATT_ERRORS{None, mBluetoothGattNull, ServiceNull, CharacteristicNull, DescriptorNull};

    /**
     * The service and characteristic are looked up on the discovered services, so this works only
     * after discovery succeeds. The boolean result of writeCharacteristic isn't checked. The
     * outcome arrives in onCharacteristicWrite.
     */
    GATT_ERRORS CharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] value ) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        if (mBluetoothGatt == null) return GATT_ERRORS.mBluetoothGattNull;
        service = mBluetoothGatt.getService(serviceUUID);
        if (service == null)  return GATT_ERRORS.ServiceNull;
        characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) return GATT_ERRORS.CharacteristicNull;
        characteristic.setValue(value);
        mBluetoothGatt.writeCharacteristic(characteristic);
        return GATT_ERRORS.None;
    }

    /**
     * Same lookups as CharacteristicWrite. The value arrives later in onCharacteristicRead, not in
     * the return value.
     */
    GATT_ERRORS CharacteristicRead(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        if (mBluetoothGatt == null) return GATT_ERRORS.mBluetoothGattNull;
        service = mBluetoothGatt.getService(serviceUUID);
        if (service == null)  return GATT_ERRORS.ServiceNull;
        characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) return GATT_ERRORS.CharacteristicNull;
        mBluetoothGatt.readCharacteristic(characteristic);
        return GATT_ERRORS.None;
    }

    /**
     * Enabling takes two steps: setCharacteristicNotification only routes updates locally, and the
     * descriptor write tells the device to send them. If the descriptor is missing, the local step
     * has already happened by the time DescriptorNull is returned.
     */
    GATT_ERRORS DescriptorWrite(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID,  byte[] value) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        if (mBluetoothGatt == null) return GATT_ERRORS.mBluetoothGattNull;
        service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) return GATT_ERRORS.ServiceNull;
        characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) return GATT_ERRORS.CharacteristicNull;
        /*1. Set the characteristic as notifiable by calling setCharacteristicNotification()*/
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        descriptor = characteristic.getDescriptor(
                descriptorUUID);
        if (descriptor == null) return GATT_ERRORS.DescriptorNull;
        /*Write the descriptor value by calling writeDescriptor() to listen for all value changes*/
        descriptor.setValue(value);
        mBluetoothGatt.writeDescriptor(descriptor);
        return GATT_ERRORS.None;
    }

    private String macAddress = "";
    /**
     * Accepts exactly 32 characters, decoded to 16 bytes. Returns true only if the write request
     * was issued. Whether the device took it comes later as AES_WRITE_SUCCESS or AES_WRITE_FAILED.
     */
    public boolean fireSolenoid(String pass )
    {

        Log.d("MV","CODE LENGTH: " + pass.length());


        if (pass.length() == 32) {
            // Characters that aren't hex digits are not rejected. Character.digit returns -1 for
            // them, which produces a wrong byte instead of an error.
            byte[] password = hexStringToByteArray(pass);
            Log.e("MV","UNLOCKING2");

            GATT_ERRORS written = CharacteristicWrite(a2bService, aesWriteCharacteristic, password);//Characteristic write
            Log.e("MV","CHARACTERISTIC WROTE");
            return written == GATT_ERRORS.None;
        }
        //Unlock code was invalid, sending error report
        try{
            // macAddress is empty unless connectToBluetoothDevice ran after the last close.
            sendErrorMessage("Invalid unlock code: " + pass, macAddress);

        } catch (Exception e)
            {
                Log.e("MV","Failed to send error report.");

            }
        return false;
    }


    /**
     * Error reporting hook; currently does nothing.
     */
    private void sendErrorMessage(String APIMessage, String macAddress)
    {

    }



    /**
     * Two characters make one byte, high nibble first. For example, "7F" gives 7<<4 + 15 = 127,
     * and "FF" gives 255, which casts to -1. An odd-length string throws on the final charAt(i+1).
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }


    public void setupBTNNotifications() {

        // Must run after service discovery. The returned error is discarded, so a failed lookup
        // goes unreported.
        DescriptorWrite(a2bService, buttonCharacteristic, notifyDescriptor, BTNNotifyOn);
    }

    public void readMessageCount()
    {
        // Also the entry point of the chain that continues on to voltage and charge state.
        CharacteristicRead(a2bService, messageCountCharacteristic);
    }
    public void readBatteryVoltage()
    {
        CharacteristicRead(a2bService, voltageCharacteristic);
    }
    /**
     * Last link of the read chain, started from the voltage callback.
     */
    public void readChargeState(){CharacteristicRead(a2bService, chargeStateCharacteristic); }

    /**
     * macAddress is kept for error reports. autoConnect is false, so the connection is attempted
     * directly. A null client is reported as a disconnect.
     */
    public void connectToBluetoothDevice(BluetoothDevice bluetoothDevice)
    {
        Log.e("MV","connectToBluetoothDevice called");
        // Stored for the reconnect path in onConnectionStateChange.
        this.bluetoothDevice = bluetoothDevice;
        macAddress = bluetoothDevice.getAddress();
        mBluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);
        if(mBluetoothGatt ==null) broadcastUpdate(ACTION_GATT_DISCONNECTED);
    }

    /**
     * Disconnects from the device after a 10 second delay
     */
    public void disconnect()
    {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("MV","DISCONNECT");
               // The field is read when the delay ends, not when disconnect is called. If close()
               // ran in between, it is null and nothing happens. Otherwise the result arrives as a
               // DISCONNECTED broadcast.
               if(mBluetoothGatt != null) mBluetoothGatt.disconnect();
            }
        }, 10000);
    }
    /**
     * Releases the client and clears the stored MAC. Afterwards every read and write returns
     * mBluetoothGattNull until the next connectToBluetoothDevice.
     */
    public void close()

    {
        macAddress = "";
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

}
