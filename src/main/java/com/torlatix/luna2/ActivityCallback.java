/*
 * Pairs a React Native bridge callback with a use-case name string; both are fixed in the
 * constructor and read back through two getters.
 */
package com.torlatix.luna2;

import com.facebook.react.bridge.Callback;

public class ActivityCallback {

    private Callback _callback;
    private String _usecasename;
    public Callback getCallback() { return _callback; }
    public String getName() { return _usecasename; }

    public ActivityCallback(Callback callback, String usecasename) {
        _callback = callback;
        _usecasename = usecasename;
    }
}
