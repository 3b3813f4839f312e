/*
 * Plays a host app's part with the Linka kit and prints each result instead of asserting. The
 * order matters: initialize creates Linka.db, and setAPIProtocol must come before the location and
 * device-id calls. Without a protocol those calls throw NullPointerException, as
 * LinkaAPIServiceConfigTest shows.
 */
package example;

import android.app.Application;
import android.location.Location;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.auth.AuthState;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does a host app's part with the Linka kit: initializes it, hands it the app's protocol and prints
 * what the kit answers. Run it with: mvn -B test -Dtest=LinkaExample
 */
@RunWith(RobolectricTestRunner.class)
public class LinkaExample {
    @Test
    public void useTheKit() {
        Application application = RuntimeEnvironment.getApplication();
        LinkaAPIServiceConfig.initialize(application);
        // Prints whether initialize created the database file under the application's database
        // path.
        System.out.println("Database Linka.db made: " + application.getDatabasePath("Linka.db").exists());

        final Location here = new Location("gps");
        here.setLatitude(52.3676);
        here.setLongitude(4.9041);
        LinkaAPIServiceConfig.setAPIProtocol(new LinkaMerchantAPIProtocol() {
            public Location getLastKnownLocation() {
                return here;
            }

            public String getSecureAndroidId() {
                return "8f2c61d0a4b3e975";
            }

            public String LinkaMerchantAPI_getAPIKey() {
                return "example-api-key";
            }

            public String LinkaMerchantAPI_getSecretKey() {
                return "example-secret-key";
            }
        });
        System.out.println("Application context: " + LinkaAPIServiceConfig.getApplicationContext());
        System.out.println("Last known location: " + LinkaAPIServiceConfig.getLastKnownLocation());
        System.out.println("Secure Android id: " + LinkaAPIServiceConfig.getSecureAndroidId());

        // Sends Robolectric's captured log output to the console; it is set before the log call so
        // that this message shows up.
        ShadowLog.stream = System.out;
        LinkaAPIServiceConfig.log("The example host is set up.");
        // The loop runs to 5 inclusive: 0 to 4 print their names, and 5 prints AuthState's text
        // for an unknown state.
        for (byte state = 0; state <= 5; state++) {
            System.out.println("AuthState " + state + ": " + new AuthState(state));
        }
    }
}
