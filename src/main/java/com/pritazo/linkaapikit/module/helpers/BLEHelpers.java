/*
 * Stores the given Context in a static field, replacing it on each call.
 */
package com.pritazo.linkaapikit.module.helpers;

import android.content.Context;

public class BLEHelpers {
    private static Context context;

    public static void initialize(Context context) {
        BLEHelpers.context = context;
    }
}
