/*
 * Gives React Native the one native module this library exposes: each call builds a new
 * Luna2Module on the given context, and the view manager list is empty.
 */
package com.torlatix.luna2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers Luna2Module with React Native; the module has no views.
 */
public class Luna2Package implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // The example host casts element 0 of this list to Luna2Module, so the module must stay first.
    modules.add(new Luna2Module(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
