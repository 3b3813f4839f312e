/*
 * Runs a timed Bluetooth LE scan for locks and forwards each matching advertisement to
 * BLEScannerModule. start launches the startScan and stopScan runnables, which alternate on the
 * shared handler. Each cycle scans for 4 s and then pauses for 4 s, and after three cycles
 * timedOut reports an error and calls stop. Scan results arrive in mLeScanCallback, which walks
 * the advertisement structures and passes a record carrying both the wanted service UUID and
 * manufacturer data to processLock, which reads pin, power and battery bytes at fixed offsets.
 * In-process broadcasts received by bleScanUpdateReceiver start and stop the loop, and the loop
 * itself broadcasts each cycle number and its own stop.
 */
package Vendors.movatic;

import BLEScanner.BLEScannerModule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MovaticScanner {
    private static final String TAG = "MovaticScanner";

    private ReactApplicationContext reactApplicationContext;
    private BLEScannerModule bleScannerModule;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Posts the scan-cycle runnables; created in the constructor, so it is bound to the Looper of
     * the constructing thread, which must have one.
     */
    private Handler handler;

    /**
     * Actions of in-process broadcasts: SCAN_START and SCAN_STOP are received here, while
     * SCAN_CYCLE and SCANING_STOPED are only sent.
     */
    private static final String SCAN_START = "com.a2bbikeshare.userapp.blescanner.SCAN_START";
    private static final String SCAN_STOP = "com.a2bbikeshare.userapp.blescanner.SCAN_STOP";
    private static final String SCAN_CYCLE = "com.a2bbikeshare.userapp.blescanner.SCAN_CYCLE";
    private static final String SCANING_STOPED = "com.a2bbikeshare.userapp.blescanner.SCANING_STOPED";

    /**
     * Handled the same as SCAN_STOP and SCAN_START; STOP_SCANNING is public, so it can be
     * referenced outside this class.
     */
    public static final String STOP_SCANNING = "com.movatic.userapp.blescanner.STOP_SCANNING";
    private static final String RESUME_SCANNING = "com.movatic.userapp.blescanner.RESUME_SCANNING";

    /**
     * Number of scan windows opened since the last start(); startScan times out once it exceeds 2,
     * so at most three windows run per start.
     */
    private int cycleCount = 0;

    /**
     * Keeps start from launching a second runnable chain while one is running; only stop clears
     * it.
     */
    private boolean scanning = false;

    private String mac;

    /**
     * The receiver is registered right away, so broadcasts can drive scanning as soon as the
     * object exists; unregisterBroadcastReciever releases it.
     */
    public MovaticScanner(ReactApplicationContext reactApplicationContext, BLEScannerModule bleScannerModule) {
        this.reactApplicationContext = reactApplicationContext;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        handler = new Handler();
        registerBroadcastReceivers(this.reactApplicationContext);
        this.bleScannerModule = bleScannerModule;
    }

    final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, and masking with 0xFF stops
     * negative bytes from giving negative indexes: byte 0xA5 gives v = 165, 165 >>> 4 = 10 → 'A'
     * and 165 & 0x0F = 5 → '5'. Used only for logging.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Hands the whole unlock to a new MovaticCheckout; the instance is not kept here.
     */
    public void maintenanceUnlock(String deviceMac, String email, String password) {
        new MovaticCheckout(deviceMac, email, password, bleScannerModule, reactApplicationContext);
    }

    /**
     * Readings at or below -120 and the all-zero address are dropped; the whole scan record is
     * forwarded, not the manufacturer data alone.
     */
    private void processLock(BluetoothDevice bluetoothDevice, byte[] bytes, int rssi, int scanCycle, String manufacturerData) {
        String lockId = bluetoothDevice.getAddress();
            short power_level = extractPowerLevel(bytes);
            extractBatteryStatus(bytes);

            if (rssi > -120 && !"00:00:00:00:00:00".equals(lockId)) {
                bleScannerModule.deviceScanned(bluetoothDevice, rssi, power_level, pinInserted(bytes), bytes, "Movatic");
            }
    }

    /**
     * True when byte 24 of the scan record is zero; records of 24 bytes or fewer give false.
     */
    private boolean extractBatteryStatus(byte[] bytes) {
        if (bytes.length <= 24) {
            return false;
        }
        byte battery_status = bytes[24];
        return (battery_status == (byte) 0x00);
    }

    /**
     * Records shorter than 29 bytes give 0. Otherwise bytes 29 to 31 are copied and the first two
     * are read as a big-endian short, ByteBuffer's default order: bytes 0x01, 0x2C give 300.
     */
    private short extractPowerLevel(byte[] bytes) {
        if (bytes.length < 29) {
            return 0;
        }
        byte[] power_level_bytes = Arrays.copyOfRange(bytes, 29, 32);
        Log.d("Power LEVEL", Arrays.toString(power_level_bytes));

        return ByteBuffer.wrap(power_level_bytes).getShort();
    }

    /**
     * Returns true only when byte 17 of the raw record equals 1; records of 17 bytes or fewer give
     * false. BLEScannerModule receives this as the pin flag.
     */
    public boolean pinInserted(byte[] scanRecord) {

        if (scanRecord.length <= 17) {
            return false;
        }

        Byte status = scanRecord[17];
        return status == 1;
    }


    /**
     * cycleCount is reset before the check, so a call during an active scan restarts the
     * three-cycle timeout without starting a second chain.
     */
    public void start() {
        Log.d(TAG, "Start scanning.");
        cycleCount = 0;
        if (scanning == false) {
            scanning = true;
            // The first cycle runs synchronously on the caller's thread; later cycles run on the
            // handler.
            startScan.run();
        }
    }

    public void stop() {
        Log.d(TAG, "Start scanning.");
        scanning = false;
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(stopScan);
        // Passing null clears everything pending on this handler, which already covers the two
        // runnables removed above.
        handler.removeCallbacksAndMessages(null);
        if (bluetoothAdapter != null) {
            // Closes a scan window that may still be open even though its stopScan was just
            // cancelled.
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        // SCANING_STOPED is not in bleScanIntentFilter, so this broadcast does not re-enter the
        // receiver.
        LocalBroadcastManager.getInstance(reactApplicationContext).sendBroadcast(new Intent(SCANING_STOPED));
    }

    private void sendUnlockError(String errorMessage) {
        Log.d(TAG, "Unlock error: " + errorMessage);

        WritableMap message = Arguments.createMap();
        message.putString("vendor", "src/movatic");
        message.putString("message", errorMessage);

        bleScannerModule.sendCheckoutErrorEvent(message);
    }
    /**
     * Reached from startScan on its fourth run: windows open at 0, 8 and 16 s, so the timeout
     * fires about 24 s after start().
     */
    public void timedOut() {
        Log.d(TAG, "Unlock error: TIMED OUT HERE");

        sendUnlockError("Timed out");
        stop();
    }


    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {

                    Log.d(TAG, "DEVICE FOUND " + device.getAddress());


                    Log.e("FOUND DEVICE", device.getAddress());
                    Log.e("FOUND DEVICE", Arrays.toString(scanRecord));
                    Log.e("FOUND DEVICE", bytesToHex(scanRecord));


                    boolean manufacturerDataFound = false;
                    boolean serviceUuidFound = false;

                    byte[] srData = Arrays.copyOf(scanRecord, scanRecord.length);

                    int offset = 0;
                    int length;

                    byte[] advBytes = null;
                    // Walk the advertisement structures: manufacturer data (0xFF) and
                    // a 16-bit service UUID list (0x03) containing 0x19A2 must both be present
                    while (offset < srData.length - 2) {
                        // Each structure is a length byte counting the type byte plus data,
                        // followed by the type; a zero length marks end padding, and a length
                        // reaching past the record stops the walk.
                        length = srData[offset++] & 0xFF;

                        if (length == 0 || offset + length > srData.length) {
                            break;
                        }

                        byte type = srData[offset++];

                        switch (type) {
                            // Manufacturer data: up to 32 of its data bytes are copied into array.
                            case (byte) 0xFF: {
                                byte[] array = new byte[length];
                                int index = 0;
                                while (length > 1) {
                                    if (index < 32) {
                                        array[index++] = srData[offset++];
                                    }
                                    length--;
                                }

                                advBytes = array;

                                // processLock runs when the second of the two required structures
                                // is seen, whichever order they arrive in.
                                if (serviceUuidFound) {
                                    processLock(device, scanRecord, rssi, cycleCount, advBytes.toString());
                                } else {
                                    manufacturerDataFound = true;
                                }

                                break;
                            }

                            case (byte) 0x03: {
                                // 16-bit UUIDs are little-endian, so bytes A2 19 are 0x19A2, and
                                // only the first UUID in the list is compared. For 02 01 06 03 03
                                // A2 19, the 0x01 structure is skipped to offset 3, then length 3
                                // and type 0x03 leave offset at 5, where A2 and 19 match.
                                if (length >= 3 && srData[offset] == (byte) 0xA2 && srData[offset + 1] == (byte) 0x19) {
                                    if (manufacturerDataFound) {
                                        processLock(device, scanRecord, rssi, cycleCount, advBytes.toString());
                                    } else {
                                        serviceUuidFound = true;
                                    }
                                }
                                // Past the whole list, whether or not it matched.
                                offset += length - 1;
                                break;
                            }

                            default: {
                                // The type byte was already consumed, so only length - 1 data
                                // bytes remain to skip.
                                offset += length - 1;
                                break;
                            }
                        }
                    }


                }
            };

    /**
     * One scan window: opens the LE scan, broadcasts SCAN_CYCLE with the new cycle number (1 to 3)
     * and schedules stopScan 4000 ms later. Without an adapter nothing is scheduled, and the chain
     * ends while scanning stays true.
     */
    private Runnable startScan = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "START SCAN CYCLE");

            if (cycleCount > 2) {
                timedOut();
            } else {
                if (bluetoothAdapter != null) {
                    cycleCount += 1;
                    bluetoothAdapter.startLeScan(mLeScanCallback);
                    Intent intent = new Intent(SCAN_CYCLE);
                    intent.putExtra("ScanCycle", cycleCount);
                    LocalBroadcastManager.getInstance(reactApplicationContext).sendBroadcast(intent);
                    handler.postDelayed(stopScan, 4000);
                }
            }
        }
    };

    /**
     * Closes the window and schedules the next startScan 4000 ms later; the chain only ends
     * through timedOut or stop.
     */
    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "STOP SCAN CYCLE");
            if (bluetoothAdapter != null && mLeScanCallback != null) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            handler.postDelayed(startScan, 4000);
        }
    };

    /**
     * Maps both start actions to start and both stop actions to stop; any other action is ignored.
     */
    private final BroadcastReceiver bleScanUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case SCAN_START:
                case RESUME_SCANNING:
                    Log.e(TAG, "RECIEVER: START SCAN");
                    start();
                    break;

                case SCAN_STOP:
                case STOP_SCANNING:
                    Log.e(TAG, "RECIEVER: STOP SCAN");
                    stop();
                    break;
            }
        }
    };

    private static IntentFilter bleScanIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SCAN_START);
        intentFilter.addAction(SCAN_STOP);
        intentFilter.addAction(STOP_SCANNING);
        intentFilter.addAction(RESUME_SCANNING);
        return intentFilter;
    }

    // Broadcast Receivers
    public void registerBroadcastReceivers(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(bleScanUpdateReceiver, bleScanIntentFilter());
    }

    public void unregisterBroadcastReciever(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(bleScanUpdateReceiver);
    }
}
