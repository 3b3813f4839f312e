/*
 * Tests LinkaAPIServiceConfig on Robolectric. The first test covers what initialize leaves in
 * Linka.db: the schema version, two tables, and rows that survive a second initialize. It also
 * checks that the location and device-id calls return what the host's LinkaMerchantAPIProtocol
 * gives, and that log writes at error level under the tag "LinkaAPIService". Further tests show
 * that those calls throw NullPointerException when no protocol is set, and how AuthState prints
 * known and unknown bytes.
 */
package com.pritazo.linkaapikit.module.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.auth.AuthState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LinkaAPIServiceConfigTest {
    private static SQLiteDatabase openLinkaDb(Application application) {
        // Opens the file directly by path, so the checks see what initialize left on disk rather
        // than any helper the kit holds.
        return SQLiteDatabase.openDatabase(application.getDatabasePath("Linka.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Test
    public void initializeKeepsTheDatabasesRowsAndTheCallsAnswerFromTheHostsProtocol() {
        Application application = RuntimeEnvironment.getApplication();
        LinkaAPIServiceConfig.initialize(application);
        SQLiteDatabase db = openLinkaDb(application);
        assertEquals(11, db.getVersion());
        // Counts sqlite_master rows of type table with either name; 2 means both tables exist.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = ? AND name IN (?, ?)",
                new String[] {"table", "Linka", "LinkaMerchantActivity"}));
        // The "Id" null-column hack lets SQLite insert a row from empty ContentValues.
        db.insert("Linka", "Id", new ContentValues());
        // Closed before the second initialize so that the reopened handle reads what is on disk.
        db.close();
        LinkaAPIServiceConfig.initialize(application);
        db = openLinkaDb(application);
        // The row inserted before is still there, so a second initialize on the same version keeps
        // the data.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Linka"));
        db.close();

        final Location location = new Location("host");
        LinkaAPIServiceConfig.setAPIProtocol(new LinkaMerchantAPIProtocol() {
            public Location getLastKnownLocation() {
                return location;
            }

            public String getSecureAndroidId() {
                return "8f2c61d0a4b3e975";
            }

            public String LinkaMerchantAPI_getAPIKey() {
                return "api-key";
            }

            public String LinkaMerchantAPI_getSecretKey() {
                return "secret-key";
            }
        });
        // assertSame checks identity: the kit hands back the very Application it was given.
        assertSame(application, LinkaAPIServiceConfig.getApplicationContext());
        assertSame(location, LinkaAPIServiceConfig.getLastKnownLocation());
        assertEquals("8f2c61d0a4b3e975", LinkaAPIServiceConfig.getSecureAndroidId());
        LinkaAPIServiceConfig.log("Lock paired");
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("LinkaAPIService").get(0);
        assertEquals(Log.ERROR, logged.type);
        assertEquals("Lock paired", logged.msg);
    }

    @Test
    public void theProtocolCallsThrowBeforeAProtocolIsSet() {
        // Clears any protocol an earlier test may have left in the static configuration.
        LinkaAPIServiceConfig.setAPIProtocol(null);
        assertThrows(NullPointerException.class, LinkaAPIServiceConfig::getLastKnownLocation);
        assertThrows(NullPointerException.class, LinkaAPIServiceConfig::getSecureAndroidId);
    }

    @Test
    public void authStateNamesItsStatesAndPrintsAnyOtherByte() {
        String[] names = {"Auth: None", "Auth: Pairing", "Auth: Complete", "Auth: Error", "Auth: Paired"};
        for (byte state = 0; state < names.length; state++) {
            assertEquals(names[state], new AuthState(state).toString());
        }
        // The byte 200 wraps to -56, because Java bytes are signed (200 - 256 = -56); that signed
        // value is what gets printed.
        assertEquals("[Auth unknown state -56.]", new AuthState((byte) 200).toString());
    }
}
