package com.torlatix.luna2.ListBtConnectedDevicesAdapter;

import android.bluetooth.BluetoothDevice;

/**
 * One row of the paired devices list: the Bluetooth device it shows.
 */
public class ListDevices {
    /**
     * Null until setBtDevice is called; each row of the list holds one device.
     */
    private BluetoothDevice btDevice;

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }
}
