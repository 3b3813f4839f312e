// Replacement for EasyPrefs: its Builder opens the SharedPreferences that its settings name.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static SharedPreferences preferences;

    public static class Builder {
        private Context context;
        private int mode;
        private String prefsName;
        private boolean useDefaultSharedPreference;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefaultSharedPreference) {
            this.useDefaultSharedPreference = useDefaultSharedPreference;
            return this;
        }

        /**
         * The default preferences are Android's, named after the package with "_preferences".
         */
        public void build() {
            // Unlike EasyPrefs, which uses the package name when no name is set and adds
            // "_preferences" to any set name, this stub passes an unset name on as null and
            // ignores the set name when the default preferences are chosen.
            String name = useDefaultSharedPreference ? context.getPackageName() + "_preferences" : prefsName;
            preferences = context.getSharedPreferences(name, mode);
        }
    }
}
