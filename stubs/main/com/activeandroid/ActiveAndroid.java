// Replacement for ActiveAndroid: opens the configured SQLite database, with a table per model
// class named after the class.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ActiveAndroid {
    private static SQLiteOpenHelper openHelper;

    /**
     * A second call closes the database the first opened and opens the one now configured.
     */
    public static synchronized void initialize(final Configuration configuration) {
        if (openHelper != null) {
            openHelper.close();
        }
        openHelper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<? extends Model> model : configuration.modelClasses) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + model.getSimpleName()
                            + " (Id INTEGER PRIMARY KEY AUTOINCREMENT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        };
        openHelper.getWritableDatabase();
    }
}
