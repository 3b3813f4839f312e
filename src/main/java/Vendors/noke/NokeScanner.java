/*
 * Connects the lock library's NokeDeviceManagerService to BLEScannerModule and drives an unlock
 * through a server request. The constructor binds the service from a background thread. Once
 * mServiceConnection receives it, it registers mNokeServiceListener and starts scanning, and each
 * discovered lock is reported to BLEScannerModule. maintenanceUnlock stores credentials and
 * connects to a previously scanned lock. On connection, startRental sends the lock's session to
 * the server, checkoutResponseReceived passes the returned commands to the lock, and
 * onNokeUnlocked reports success to the UI. currentNoke, email and password carry state along this
 * path, and mNokeService stays null until the service connects.
 */
package Vendors.noke;

import BLEScanner.BLEScannerModule;
import BLEScanner.ScanRecord;

import Vendors.movatic.MovaticCheckout;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.movatic.maintenance.MovaticRestClient;
import com.noke.nokemobilelibrary.NokeDevice;
import com.noke.nokemobilelibrary.NokeDeviceManagerService;
import com.noke.nokemobilelibrary.NokeServiceListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NokeScanner {
    public static final String TAG = "nokeScanner";
    private Intent bindIntent;
    private BLEScannerModule bleScannerModule;
    private ReactApplicationContext reactContext;

    /**
     * Returns before the service is bound; mNokeService is null until onServiceConnected runs.
     */
    public NokeScanner(BLEScannerModule bleScannerModule, ReactApplicationContext context) {
        this.bleScannerModule = bleScannerModule;
        this.reactContext = context;
        service_init(context);
    }


    public void onCreate() {
        Log.d(TAG, "on create");
    }

    /**
     * Does nothing before the service connects or after it disconnects.
     */
    public void stopScan() {
        if (mNokeService != null) {
            mNokeService.stopScanning();
        }
    }

    /**
     * The connected lock, set in onNokeConnected and cleared in onNokeDisconnected;
     * checkoutResponseReceived sends commands only while it is set.
     */
    private NokeDevice currentNoke;
    private boolean checkingBikePin = false;
    private String macAddress = "";
    private String number = "";
    /**
     * Credentials stored by maintenanceUnlock and read in onNokeConnected, so they must be set
     * before the connection completes.
     */
    private String email = "";
    private String password = "";

    /**
     * Matches the MAC case-insensitively against the scans BLEScannerModule has recorded and
     * connects to the first match; with no match nothing happens and no error is sent. Requires
     * the service to be connected already.
     */
    public void maintenanceUnlock(String deviceMac, String email, String password) {
        this.email = email;
        this.password = password;

        for (ScanRecord scan : bleScannerModule.getScans()) {
            if (scan.getDeviceMac().equalsIgnoreCase(deviceMac)) {
                NokeDevice nd = scan.getNokeDevice();
                mNokeService.connectToNoke(nd);
                break;
            }
        }
    }

    private NokeDeviceManagerService mNokeService = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mNokeService = ((NokeDeviceManagerService.LocalBinder) iBinder).getService(0);
            Log.d(TAG, "on service connected");

            // Registering the listener before scanning starts lets every discovery reach
            // onNokeDiscovered. Scanning starts even when initialize fails; that failure is only
            // logged.
            mNokeService.registerNokeListener(mNokeServiceListener);
            mNokeService.setAllowAllDevices(true);
            if (!mNokeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            mNokeService.startScanningForNokeDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, the null-checked stopScan and startScan become no-ops.
            mNokeService = null;
        }
    };

    private void initiateNokeService() {
        Intent bindIntent = new Intent(reactContext, NokeDeviceManagerService.class);
        reactContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        Log.d(TAG, "initiate noke service");

    }

    private NokeServiceListener mNokeServiceListener = new NokeServiceListener() {

        @Override
        public void onNokeDiscovered(final NokeDevice nokeDevice) {
            Log.d(TAG, "NOKE DISCOVERED: " + nokeDevice.getName());

            // Reported with rssi and power level 0 and no raw bytes; the pin flag is lockState ==
            // 2. The device is then added to the service.
            bleScannerModule.deviceScanned(nokeDevice, 0, 0, nokeDevice.getLockState() == 2, null, "Noke");
            mNokeService.addNokeDevice(nokeDevice);
        }

        @Override
        public void onNokeConnecting(final NokeDevice nokeDevice) {
            Log.d(TAG, "noke connecting");
        }

        @Override
        public void onNokeConnected(final NokeDevice nokeDevice) {
            // Stored before the request is sent, so checkoutResponseReceived can send commands to
            // it when the server replies; scanning stops here.
            currentNoke = nokeDevice;
            mNokeService.stopScanning();

            Log.d(TAG, "NOKE CONNECTED!!!");

            try {
                startRental(nokeDevice.getSession(), email, password, nokeDevice.getMac());
            } catch (Exception e) {
                // Any exception from starting the request is only logged; no error event reaches
                // the UI.
                Log.d("Noke", "Error doing unlock");
            }
        }

        @Override
        public void onNokeDisconnected(final NokeDevice nokeDevice) {
            // Clearing currentNoke makes a later server reply send an error event instead of
            // commands; uploadData is then called on the service.
            currentNoke = null;
            mNokeService.uploadData();
        }

        @Override
        public void onNokeUnlocked(final NokeDevice nokeDevice) {

            // Success becomes checkoutUIState 8 in UpdateUI.
            UpdateUI(MovaticCheckout.CHECKOUT_UI.Success);
        }

        @Override
        public void onNokeShutdown(final NokeDevice nokeDevice, final Boolean wasLocked,final Boolean validUnlock) {

        }

        @Override
        public void onError(final NokeDevice nokeDevice, final int errorType, final String errorMessage) {
            sendUnlockError("NOKE SERVICE ERROR " + errorType + ": " + errorMessage);
            Log.e(TAG, "NOKE SERVICE ERROR " + errorType + ": " + errorMessage);
        }

        @Override
        public void onBluetoothStatusChanged(final int bluetoothStatus) {

        }

        @Override
        public void onNokeSyncing(final NokeDevice nokeDevice) {

        }

        @Override
        public void onDataUploaded(final int code, final String message) {

        }
    };

    /**
     * Posts to the main thread, then PUTs {"session": session} to module/unlock/noke/<mac> with
     * the stored credentials. A success body goes to checkoutResponseReceived; a failure sends an
     * error event.
     */
    public void startRental(final String session, final String email, final String password, final String macAddress) throws UnsupportedEncodingException {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final JSONObject jso = new JSONObject();

                try {
                    jso.put("session", session);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StringEntity entity;
                try {
                    entity = new StringEntity(jso.toString());
                    MovaticRestClient.put("module/unlock/noke/" + macAddress, reactContext, entity, email, password ,new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.d("NOKE", "ON SUCCESS");
                          checkoutResponseReceived(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.d("NOKE", "ON FAILURE");
                            sendUnlockError("NOKE api checkout call failed: " + statusCode);
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure is only printed; no request is made and no error event
                    // is sent.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The event carries only the vendor key; the error text goes to the log.
     */
    private void sendUnlockError(String errorMessage) {
        Log.d(TAG, "Unlock error: " + errorMessage);

        WritableMap message = Arguments.createMap();
        message.putString("vendor", "noke");

        bleScannerModule.sendCheckoutErrorEvent(message);
    }

    /**
     * Both "status" and "message" are required; if either is missing or status is not an int,
     * status becomes -1 and an error event is sent. With status 200 the message string is sent to
     * the connected lock as its commands; if the lock has disconnected meanwhile, an error event is
     * sent instead.
     */
    public void checkoutResponseReceived(JSONObject response) {
        Log.d(TAG, "CHECKOUT RESPONSE RECEIVED");

        int status;
        String commands = "";

        try {
            status = response.getInt("status");
            commands = response.getString("message");
        } catch (Exception exp) {
            status = -1;
        }

        // A 200 status that arrives after disconnection still leads to the error branch.
        if (status == 200 && currentNoke != null) {
            currentNoke.sendCommands(commands);
        } else {
            sendUnlockError("NOKE api checkout call");
        }
    }

    public void startScan() {
        if (mNokeService != null) {
            mNokeService.startScanningForNokeDevices();
        }
    }
    
    /**
     * Binds from a new thread so the constructor does not wait; initiateNokeService then binds
     * again with the same mServiceConnection.
     */
    private void service_init(final ReactApplicationContext ctx) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                bindIntent = new Intent(ctx, NokeDeviceManagerService.class);
                ctx.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                initiateNokeService();
            }
        };

        thread.start();

    }
    
    /**
     * Only Connecting, Countdown and Success set checkoutUIState, to 6, 7 and 8; transitType 22
     * and the vendor are sent in every case.
     */
    public void UpdateUI(MovaticCheckout.CHECKOUT_UI nokeUnlockState) {
        WritableMap message = Arguments.createMap();
        message.putInt("transitType", 22);
        message.putString("vendor", "noke");
        switch (nokeUnlockState) {
            case Connecting:
                message.putInt("checkoutUIState", 6);
                break;
            case Countdown:
                message.putInt("checkoutUIState", 7);
                break;
            case Success:
                message.putInt("checkoutUIState", 8);
            break;
        }
        bleScannerModule.updateUnlockSequence(message);
    }
    
}
