/*
 * Declares DeviceStatusLog as an empty public class with no fields or methods.
 */
package com.example.luna2app;

public class DeviceStatusLog {
}
