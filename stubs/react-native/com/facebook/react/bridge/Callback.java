// Stand-in for React Native's bridge Callback: JavaScript's function that a native module answers.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
