/*
 * Names the preferences file and key holding the selected device's address.
 */
package com.torlatix.luna2.ListBtConnectedDevicesAdapter;

public class StoredPairedDevice {
    public static final String MAC_KEY = "mac_key";
    public static final String MY_PREF = "my_pref";
}
