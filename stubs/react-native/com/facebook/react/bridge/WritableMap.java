// Stand-in for React Native's WritableMap: an object that native code fills for JavaScript.
package com.facebook.react.bridge;

public interface WritableMap {
    void putMap(String key, WritableMap value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putString(String key, String value);
}
