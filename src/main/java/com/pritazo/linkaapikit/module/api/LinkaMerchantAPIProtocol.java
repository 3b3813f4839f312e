/*
 * Callbacks the host app implements to hand the SDK location, a device id and its API credentials.
 */
package com.pritazo.linkaapikit.module.api;

import android.location.Location;

public interface LinkaMerchantAPIProtocol {
    Location getLastKnownLocation();
    String getSecureAndroidId();
    String LinkaMerchantAPI_getAPIKey();
    String LinkaMerchantAPI_getSecretKey();
}
