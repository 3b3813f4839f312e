package com.pritazo.linkaapikit.module.api;

public class LinkaAPIServiceManager {
    private static LinkaAPIServiceManager merchantInstance = null;

    /**
     * The one merchant manager, made on the first call.
     */
    public static synchronized LinkaAPIServiceManager getInstanceMerchant() {
        if (merchantInstance == null) {
            merchantInstance = new LinkaAPIServiceManager();
        }
        return merchantInstance;
    }
}
