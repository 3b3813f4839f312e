/*
 * Keeps the Context given to init in a static field, replacing any earlier one.
 */
package com.pritazo.linkaapikit.module.widget;

import android.content.Context;

public class LocksController {
    private static Context context;

    public static void init(Context context) {
        LocksController.context = context;
    }
}
