/*
 * Hands an error tag and message straight to Android's Log.e.
 */
package com.pritazo.linkaapikit.module.helpers;

import android.util.Log;

public class LogHelper {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
