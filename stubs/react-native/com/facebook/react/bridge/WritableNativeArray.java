// Stand-in for React Native's WritableNativeArray: holds what is pushed, readable back as JavaScript
// would see it.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<WritableNativeMap> items = new ArrayList<>();

    @Override
    public void pushMap(WritableMap map) {
        items.add((WritableNativeMap) map);
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (WritableNativeMap item : items) {
            list.add(item.toHashMap());
        }
        return list;
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
