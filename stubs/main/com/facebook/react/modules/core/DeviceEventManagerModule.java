// Stand-in for React Native's DeviceEventManagerModule: its emitter hands events to JavaScript
// there; here it keeps each event, name and data, in order, for the host to read.
package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceEventManagerModule {
    public static class RCTDeviceEventEmitter {
        public final List<Map.Entry<String, Object>> events = new ArrayList<>();

        public void emit(String eventName, Object data) {
            events.add(new AbstractMap.SimpleEntry<>(eventName, data));
        }
    }
}
