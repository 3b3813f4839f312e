package BLEScanner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers BLEScannerModule with the React Native host, which then offers it to JavaScript as
 * "BLEScanner".
 */
public class BLEScannerPackage implements ReactPackage {
    @Override
    public List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<ReactContextBaseJavaModule>singletonList(new BLEScannerModule(reactContext));
    }
}
