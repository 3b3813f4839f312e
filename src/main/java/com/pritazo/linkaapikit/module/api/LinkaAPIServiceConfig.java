/*
 * Holds the SDK's process-wide static setup: the application context and the protocol object the
 * host app supplies. The host registers its protocol through setAPIProtocol and calls initialize
 * once, which sets up preferences, the ActiveAndroid database, the BLE helpers and the locks
 * controller. The location and device-id accessors then hand off to the stored protocol.
 */
package com.pritazo.linkaapikit.module.api;

import android.content.Context;
import android.location.Location;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.pritazo.linkaapikit.module.helpers.BLEHelpers;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;
import com.pritazo.linkaapikit.module.widget.LocksController;
import com.pixplicity.easyprefs.library.Prefs;

public class LinkaAPIServiceConfig {

    public static final String URL = "https://app.vendor.example";

    public static final boolean isDebug = true;
    /**
     * Stays null until setAPIProtocol runs, and getLastKnownLocation and getSecureAndroidId
     * dereference it, so calling either one earlier throws NullPointerException.
     */
    public static LinkaMerchantAPIProtocol apiProtocol = null;
    public static Context applicationContext = null;
    
    public static LinkaMerchantAPIProtocol getAPIProtocol() {
        return LinkaAPIServiceConfig.apiProtocol;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Location getLastKnownLocation() {
        return getAPIProtocol().getLastKnownLocation();
    }

    public static String getSecureAndroidId() {
        return getAPIProtocol().getSecureAndroidId();
    }

    public static void initialize(Context context) {

        LinkaAPIServiceConfig.applicationContext = context;

        (new Prefs.Builder())
                .setContext(context)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(context.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // Registers Linka and LinkaMerchantActivity as ActiveAndroid model tables in Linka.db.
        ActiveAndroid.initialize((new Configuration.Builder(context))
                .setDatabaseName("Linka.db")
                .setDatabaseVersion(11)
                .setModelClasses(Linka.class, LinkaMerchantActivity.class)
                .create());

        BLEHelpers.initialize(context);
        LocksController.init(context);

        // The return value is discarded, so the call runs only for its side effect, after all the
        // setup steps above it.
        LinkaAPIServiceManager.getInstanceMerchant();
    }

    /**
     * Every message is logged at error level under the tag LinkaAPIService.
     */
    public static void log(String message) {
        LogHelper.e("LinkaAPIService", message);
    }

    public static void setAPIProtocol(LinkaMerchantAPIProtocol apiProtocol) {
        LinkaAPIServiceConfig.apiProtocol = apiProtocol;
    }
}
