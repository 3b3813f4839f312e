/*
 * Drives one unlock of a bike lock over Bluetooth LE. The constructor stops scanning, registers a
 * local broadcast receiver and starts a connection, and broadcasts from MovaticBLE then move a
 * small state machine forward. Every step goes through setState, which records the current STATE
 * and how many tries it gets, and arms a single timeout on the handler that replaces any earlier
 * one. When the lock reports its message count, checkoutAPI sends it to the server, and the
 * returned message is written to the lock to fire the solenoid. Timeouts, disconnects and write
 * failures go to checkoutFailure, which retries, treats the bike as released, or tears down and
 * sends an error event through BLEScannerModule.
 */
package Vendors.movatic;

import BLEScanner.BLEScannerModule;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.movatic.maintenance.MovaticRestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MovaticCheckout {
    /**
     * Phases of the checkout screen; UpdateUI maps them to the checkoutUIState number sent through
     * bleScannerModule.
     */
    public enum CHECKOUT_UI {
        Connecting,
        Countdown,
        Success,
        Connected,
    }

    private static final String TAG = "MOVATIC CHECKOUT";

    // Set some custom timeouts for the BLE operations
    private static final int FIRE_SOLENOID_TIMEOUT = 15000;
    /**
     * How long the BikeReleased step waits before its timeout ends the checkout with tearDown.
     */
    private static final int BIKE_RELEASED_TIMEOUT = 4000;
    private String unlockCode;
    private BLEScannerModule bleScannerModule;

    /**
     * Reasons passed to checkoutFailure; checkoutFailed turns each into a user-facing message, and
     * API_FAILURE uses the caller's message as is.
     */
    public enum CHECKOUT_FAILURES {
        TimeOut,
        Disconnect,
        FailedToDiscoverServices,
        WriteFail,
        DescriptorWriteFail,
        API_FAILURE
    }

    /**
     * Steps of the unlock sequence, held in state. The step decides what checkoutFailure does: a
     * timeout in SolenoidFired counts as a release, BikeReleased means tear down, and a retry
     * re-runs the step's own action.
     */
    public enum STATE {
        Stop_Scanning,
        Connecting,
        Connected,
        ServicesDiscovered,
        BTNNotificationsSet,
        ApiSuccessful,
        SolenoidFired,
        BikeReleased
    }

    /**
     * Credentials sent with the unlock request once the lock reports its message count.
     */
    private String email;
    private String password;

    private MovaticBLE movaticBLE;
    private BluetoothDevice device;
    private String deviceMac;
    private Context context;
    /**
     * tryCount starts at 1 in each setState, and a retry happens only while it is below
     * allowedTries. A value of 1 therefore gives up on the first failure; in the shown calls only
     * connect() passes 2.
     */
    private int tryCount;
    private int allowedTries;
    /**
     * Current step, read by the timeout and by checkoutFailure to choose what to do.
     */
    private STATE state;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates this
     * object. setState clears it before posting, so it holds at most one pending timeout; tearDown
     * sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * One shared runnable, re-posted for every step's timer.
     */
    private Runnable timeOut = new TimeOutRunnable();

    public MovaticCheckout(String macAddress, String email, String password, BLEScannerModule scanner, Context context) {
        deviceMac = macAddress;
        bleScannerModule = scanner;
        this.context = context;
        this.email = email;
        this.password = password;
        // Sends checkoutUIState 6 before any Bluetooth work starts.
        UpdateUI(CHECKOUT_UI.Connecting);
        // Register a receiver to listen for BLE events
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // stop scanning
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.movatic.userapp.blescanner.STOP_SCANNING"));

        // Start the connect to device sequence
        setState(STATE.Stop_Scanning, 1, 10000);


        // The receiver is registered above, before connect() runs below, so the CONNECTED
        // broadcast already has a listener.
        movaticBLE = new MovaticBLE(context, scanner);
        // The MAC is upper-cased before the lookup.
        device = movaticBLE.getDeviceFromString(deviceMac.toUpperCase());

        Log.d("MOVATIC", "CONNECT MOVATIC LOCK");

        // Replaces the 10000 ms Stop_Scanning timer with a 20000 ms Connecting timer that allows
        // two tries.
        connect();
    }

    /**
     * Starts the connection under two tries of 20000 ms each. Does nothing once tearDown has set
     * movaticBLE to null.
     */
    private void connect() {
        Log.d(TAG, "Connecting to device: " + deviceMac);

        if (movaticBLE != null) {
            movaticBLE.connectToBluetoothDevice(device);
            setState(STATE.Connecting, 2, 20000);
        }
    }

    /**
     * Runs on the CONNECTED broadcast and on a Connected retry. Its 20000 ms timer then covers the
     * wait for MESSAGE_COUNT_READ, because SERVICE_DISCOVER_SUCCESS and DESCRIPTOR_WROTE change
     * neither the state nor the timer.
     */
    private void discoverServices() {
        Log.d(TAG, "Discover services on device: " + deviceMac);

        if (movaticBLE != null) {
            setState(STATE.Connected, 1, 20000);
            movaticBLE.discoverServices();
        }
    }

    /**
     * Reached only from the ServicesDiscovered branch of checkoutFailure. It re-arms a 20000 ms
     * timer before asking MovaticBLE for button notifications.
     */
    private void setNotifications() {
        Log.d(TAG, "Set notifications on device: " + deviceMac);

        if (movaticBLE != null) {
            setState(STATE.ServicesDiscovered, 1, 20000);
            movaticBLE.setupBTNNotifications();
        }
    }


    /**
     * Posts the work to the main looper, then sends {"messageCount": n} in a PUT to
     * module/unlock/movatic/ plus the MAC. On success, the message field of the response goes to
     * fireSolenoid, or an empty string if that field can't be read. A failure only logs and
     * changes no state, so the checkout ends when the running step's timer fires.
     */
    public void checkoutAPI(final int messageCount, final String userEmail, final String userPassword) throws UnsupportedEncodingException {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                               JSONObject data = new JSONObject();
                               try {
                                   // A JSONException here is only printed, and the body is sent
                                   // without the count.
                                   data.put("messageCount", messageCount);
                               } catch (JSONException e) {
                                   e.printStackTrace();
                               }

                               StringEntity entity = null;
                               try {
                                   entity = new StringEntity(data.toString());
                                   MovaticRestClient.put("module/unlock/movatic/" + deviceMac, context, entity, userEmail, userPassword, new JsonHttpResponseHandler() {
                                       @Override
                                       public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                                           super.onSuccess(statusCode, headers, res);
                                           Log.d("MOVATIC CHECKOUT", "ON SUCCESS");
                                           String syncResponse = "";
                                           try {
                                               syncResponse = res.getString("message");
                                           } catch (Exception e) {
                                           }
                                           fireSolenoid(syncResponse);
                                       }

                                       @Override
                                       public void onFailure(int statusCode, Header[] headers, Throwable main, JSONObject res) {
                                           super.onFailure(statusCode, headers, main, res);
                                           Log.d("MOVATIC CHECKOUT", "ON FAILURE");
                                       }
                                   });
                               } catch (UnsupportedEncodingException e) {
                                   e.printStackTrace();
                               }
                           }
                       }
        );
    }

    /**
     * Writes the server's message to the lock under a single-try 15000 ms ApiSuccessful timer.
     * AES_WRITE_SUCCESS ends this step. AES_WRITE_FAILED or the timer sends it to checkoutFailure,
     * which gives up because allowedTries is 1. A server reply that arrives after tearDown only
     * logs here.
     */
    public void fireSolenoid(String syncResponse) {
        Log.d(TAG, "Firing solenoid on device: " + deviceMac);

        if (movaticBLE != null) {
            setState(MovaticCheckout.STATE.ApiSuccessful, 1, FIRE_SOLENOID_TIMEOUT);
            Log.d("BLE LOCK *MOVATIC*", "Unlocking device: " + deviceMac);

            movaticBLE.fireSolenoid(syncResponse);
        } else {
            Log.e(TAG, "Device is null so could not fire solenoid: " + deviceMac);
        }
    }

    /**
     * Arms a 10000 ms SolenoidFired timer and shows the countdown. On AES_WRITE_SUCCESS,
     * bikeReleased runs right after and replaces this timer with its own.
     */
    private void solenoidFired() {
        Log.e(TAG, "Solenoid fired callback: " + deviceMac);

        // Solenoid fired correctly

        if (movaticBLE != null) {
            // Now waiting
            setState(STATE.SolenoidFired, 1, 10000);

            Log.d(TAG, "Solenoid fired going to checkout: " + deviceMac);

            UpdateUI(CHECKOUT_UI.Countdown);
        } else {
            Log.e(TAG, "MovaticBLE null in solenoidFired() callback: " + deviceMac);
        }
    }

    // Bike was picked up
    private void bikeReleased() {
        // Reached from BTN_RELEASED, from AES_WRITE_SUCCESS, or from a SolenoidFired timeout in
        // checkoutFailure. In the BikeReleased state, the next timeout or disconnect tears down
        // without an error event.
        if (movaticBLE != null) {
            Log.d(TAG, "Solenoid fired going to checkout: " + deviceMac);

            // Now waiting
            setState(STATE.BikeReleased, 1, BIKE_RELEASED_TIMEOUT);
            UpdateUI(CHECKOUT_UI.Success);

            // disconnect
            movaticBLE.disconnect();
        } else {
            Log.e(TAG, "MovaticBLE null in bikeReleased() callback: " + deviceMac);
        }
    }

    /**
     * Every step change comes through here. removeCallbacksAndMessages(null) drops any pending
     * timer before the new one is posted, so only the latest step can time out. Example: connect()
     * passes (Connecting, 2, 20000), so a failure within 20 s gets one retry. This must not run
     * after tearDown, which sets handler to null.
     */
    public void setState(STATE state, int allowedTries, int timeOutLength) {
        this.tryCount = 1;
        this.allowedTries = allowedTries;
        this.state = state;

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeOut, timeOutLength);
    }

    public void UpdateUI(CHECKOUT_UI unlockUI) {
        // Success returns without sending anything; Connecting sends 6 and Countdown sends 7.
        if (unlockUI != CHECKOUT_UI.Success) {
            Log.d(TAG, "UPDATE UI STATE " + unlockUI);
            WritableMap unlockSequence = Arguments.createMap();
            unlockSequence.putString("vendor", "src/movatic");

            switch (unlockUI) {
                case Connecting:
                    unlockSequence.putInt("checkoutUIState", 6);
                    break;
                case Countdown:
                    unlockSequence.putInt("checkoutUIState", 7);
                    break;
                case Success:
                    unlockSequence.putInt("checkoutUIState", 8);
                    break;
            }

            bleScannerModule.updateUnlockSequence(unlockSequence);
        }
    }

    /**
     * Closes the BLE connection, drops all timers and unregisters the receiver. With movaticBLE
     * null, checkoutFailure and the step methods that check it do nothing afterwards, so later
     * failures or a late server reply don't restart a timer.
     */
    private void tearDown() {
        Log.e(TAG, "TEARING DOWN");
        if (movaticBLE != null) {
            movaticBLE.close();
        }
        movaticBLE = null;

        handler.removeCallbacksAndMessages(null);
        handler = null;

        LocalBroadcastManager.getInstance(context).unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Runs when the current step's timer expires. Unless the bike was released, the error event
     * goes out before checkoutFailure chooses between teardown, release handling, retry or giving
     * up.
     */
    class TimeOutRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "RUNNABLE TIMEOUT");
            if (state != STATE.BikeReleased) sendUnlockError("Timed out");
            checkoutFailure(CHECKOUT_FAILURES.TimeOut, null);
        }
    }

    /**
     * The message is only logged; the event carries just the vendor field.
     */
    private void sendUnlockError(String message) {
        Log.d(TAG, "Unlock error: " + message);
        WritableMap unlockError = Arguments.createMap();
        unlockError.putString("vendor", "src/movatic");
        bleScannerModule.sendCheckoutErrorEvent(unlockError);
    }

    /**
     * Synchronized on this object, and does nothing once tearDown has run. Example: a Connecting
     * timeout with tryCount 1 and allowedTries 2 retries by reconnecting under (Connecting, 1,
     * 20000). A second failure finds 1 < 1 false and tears down.
     */
    public synchronized void checkoutFailure(CHECKOUT_FAILURES failure, String message) {
        if (movaticBLE != null) {
            // The BikeReleased timeout is how a successful checkout ends: after the
            // BIKE_RELEASED_TIMEOUT of 4000 ms, or when the released lock disconnects, the
            // connection and receiver are released.
            if (state == STATE.BikeReleased) {
                tearDown();
            } else {

                // Disconnects, and failures during SolenoidFired, are not logged as errors here.
                if (failure != CHECKOUT_FAILURES.Disconnect && state != STATE.SolenoidFired) {
                    Log.e(TAG, "CHECKOUT FAILURE: " + failure + "           STATE: " + state + "\n\n MAC: " + deviceMac);
                }

                // When no BTN_RELEASED arrives, the 10000 ms SolenoidFired timer expiring leads to
                // bikeReleased instead of a failure.
                if (failure == CHECKOUT_FAILURES.TimeOut && state == STATE.SolenoidFired) {
                    // We can be certain the bike is released
                    bikeReleased();

                    Log.e(TAG, "BTN release not captured \n\n MAC: " + deviceMac);
                } else {
                    // Only a step set with allowedTries above 1 gets past this check.
                    if (tryCount < allowedTries) {
                        tryCount++;
                        Log.e(TAG, "RETRY");

                        switch (state) {
                            case Connecting:
                                // Close the connection and reconnect to the lock
                                movaticBLE.close();

                                // The retry arms a single-try timer, so a failure of this
                                // reconnect tears down.
                                setState(STATE.Connecting, 1, 20000);

                                if (movaticBLE != null) {
                                    movaticBLE.connectToBluetoothDevice(device);
                                }

                                break;
                            case Connected:
                                discoverServices();
                                break;
                            case ServicesDiscovered:
                                setNotifications();
                                break;
                            case BTNNotificationsSet:
                                break;
                            case ApiSuccessful:
                                fireSolenoid(unlockCode);
                                break;
                            case SolenoidFired:
                                bikeReleased();
                                break;
                            default:
                                Log.e(TAG, "This should not occur");
                                tearDown();

                                // Sends a message chosen from the failure type, after tearDown has
                                // already run.
                                checkoutFailed(failure, state, message);
                                break;
                        }
                    } else {
                        // Out of tries: release everything first, then report the error.
                        tearDown();

                        sendUnlockError(message);
                    }
                }
            }
        }
    }

    /**
     * Lists every action GattUpdateReceiver handles; an action left out here never reaches
     * onReceive. STOP_SCANNING is included, so the constructor's own broadcast reaches the
     * receiver, which ignores it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.CONNECTED");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.DISCONNECTED");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.SERVICE_DISCOVER_SUCCESS");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.SERVICE_DISCOVER_FAILED");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.DESCRIPTOR_WROTE");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.DESCRIPTOR_WROTE_FAILED");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.BTN_PRESSED");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.BTN_RELEASED");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.AES_WRITE_FAILED");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.AES_WRITE_SUCCESS");
        intentFilter.addAction("com.movatic.userapp.blescanner.STOP_SCANNING");
        intentFilter.addAction("com.a2bbikeshare.userapp.MovaticBLE.MESSAGE_COUNT_READ");
        return intentFilter;
    }


    /**
     * Turns MovaticBLE broadcasts into steps. CONNECTED starts service discovery,
     * MESSAGE_COUNT_READ calls the server, AES_WRITE_SUCCESS and BTN_RELEASED lead to
     * bikeReleased, and the failure actions go to checkoutFailure. Success actions for discovery,
     * descriptors and button press leave the state and timer as they are.
     */
    class GattUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d(TAG, "RECEIVED - BLE " + action);

            switch (action) {
                case "com.a2bbikeshare.userapp.MovaticBLE.MESSAGE_COUNT_READ":
                    Log.e("MESSAGE COUNT: ", "MESSAGE COUNT CHECKOUT API CALL");
                    try {
                        // A missing messageCount extra is sent as 0.
                        checkoutAPI(intent.getIntExtra("messageCount", 0), email, password);
                    } catch (Exception e) {
                        Log.d("Message count", "Error doing unlock");
                    }
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.CONNECTED":
                    discoverServices();
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.DISCONNECTED":
                    checkoutFailure(CHECKOUT_FAILURES.Disconnect, null);
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.SERVICE_DISCOVER_SUCCESS":
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.SERVICE_DISCOVER_FAILED":
                    checkoutFailure(CHECKOUT_FAILURES.FailedToDiscoverServices, null);
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.DESCRIPTOR_WROTE":
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.DESCRIPTOR_WROTE_FAILED":
                    checkoutFailure(CHECKOUT_FAILURES.DescriptorWriteFail, null);
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.BTN_PRESSED":
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.BTN_RELEASED":
                    bikeReleased();
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.AES_WRITE_FAILED":
                    checkoutFailure(CHECKOUT_FAILURES.WriteFail, null);
                    break;
                case "com.a2bbikeshare.userapp.MovaticBLE.AES_WRITE_SUCCESS":
                    // Both run back to back. The countdown UI is shown, then the 4000 ms
                    // BikeReleased timer replaces the 10000 ms SolenoidFired timer and the lock is
                    // told to disconnect. If a DISCONNECTED broadcast follows, checkoutFailure
                    // tears down.
                    solenoidFired();
                    bikeReleased();
                    break;
                case "com.movatic.userapp.blescanner.STOP_SCANNING":
                    break;
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so registerReceiver gets this non-null
     * instance; tearDown unregisters the same object.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new GattUpdateReceiver();

    /**
     * Picks the text shown to the user. Each Bluetooth-side failure gets the reset-Bluetooth
     * message, except a TimeOut in BTNNotificationsSet, which points to the server connection.
     * API_FAILURE passes the caller's message through. Called only from the default branch of
     * checkoutFailure.
     */
    private void checkoutFailed(CHECKOUT_FAILURES failure, STATE state, String message) {
        String errorMessage;
        switch (failure) {
            case TimeOut:
                if (state != STATE.BTNNotificationsSet) {
                    errorMessage = "Bluetooth error. Please reset bluetooth and try again.";
                } else {
                    errorMessage = "Unable to connect to server. Please check your connection.";
                }
                break;
            case Disconnect:
                errorMessage = "Bluetooth error. Please reset bluetooth and try again.";
                break;
            case FailedToDiscoverServices:
                errorMessage = "Bluetooth error. Please reset bluetooth and try again.";
                break;
            case WriteFail:
                errorMessage = "Bluetooth error. Please reset bluetooth and try again.";
                break;
            case DescriptorWriteFail:
                errorMessage = "Bluetooth error. Please reset bluetooth and try again.";
                break;
            case API_FAILURE:
                errorMessage = message;
                break;
            default:
                errorMessage = "Error unlocking.";
                break;
        }

        WritableMap params = Arguments.createMap();
        params.putString("message", errorMessage);
        bleScannerModule.sendCheckoutErrorEvent(params);
    }
}
