// Replacement for ActiveAndroid's Configuration: the database name, its version and the model
// classes that ActiveAndroid.initialize opens it with.
package com.activeandroid;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Builder builder) {
        context = builder.context;
        databaseName = builder.databaseName;
        databaseVersion = builder.databaseVersion;
        modelClasses = builder.modelClasses;
    }

    public static class Builder {
        private final Context context;
        private String databaseName;
        private int databaseVersion;
        private List<Class<? extends Model>> modelClasses;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        @SafeVarargs
        public final Builder setModelClasses(Class<? extends Model>... modelClasses) {
            this.modelClasses = Arrays.asList(modelClasses);
            return this;
        }

        /**
         * This stub copies the builder's values as they are, so an unset name stays null and an
         * unset version 0; ActiveAndroid's create instead falls back to the manifest's meta-data
         * or its defaults.
         */
        public Configuration create() {
            return new Configuration(this);
        }
    }
}
