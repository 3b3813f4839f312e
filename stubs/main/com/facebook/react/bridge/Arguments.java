// Stand-in for React Native's Arguments: its maps are native code there, a plain Java map here.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
