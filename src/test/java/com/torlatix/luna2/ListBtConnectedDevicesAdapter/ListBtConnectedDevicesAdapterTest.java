/*
 * Shows two shadow Bluetooth devices in a ListView backed by ListBtConnectedDevicesAdapter and
 * checks that the tick follows the address saved in StoredPairedDevice's preferences. Clicking
 * another row's checkbox moves the tick and overwrites the saved address, and a newly built list
 * reads it back. That saved address is what connect then uses: the host connects to the second
 * device without being given an address.
 */
package com.torlatix.luna2.ListBtConnectedDevicesAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatix.luna2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import example.ReactHost;
import standin.luna2.Luna2Device;
import standin.luna2.ShadowLuna2BluetoothDevice;

/** The paired devices list, whose ticked row is the device that connect uses. */
@RunWith(RobolectricTestRunner.class)
public class ListBtConnectedDevicesAdapterTest {
    /**
     * The addresses differ only in their last byte; row names use their last two characters,
     * substring(15) giving "01" and "02".
     */
    private static final String FIRST = "00:11:22:33:44:01";
    private static final String SECOND = "00:11:22:33:44:02";

    /**
     * The list is measured and laid out at a fixed 480 by 800 so that the adapter creates a child
     * view for both rows, which getChildAt then reads.
     */
    private static ListView shown(Activity activity) {
        List<ListDevices> devices = new ArrayList<>();
        for (String address : new String[]{FIRST, SECOND}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName("Luna2 " + address.substring(15));
            ListDevices row = new ListDevices();
            row.setBtDevice(device);
            devices.add(row);
        }
        ListView list = new ListView(activity);
        // Each row from item_bt_device holds the name and address texts and the selection checkbox
        // read below.
        list.setAdapter(new ListBtConnectedDevicesAdapter(activity, R.layout.item_bt_device, devices));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * One checkbox state per child view, in row order.
     */
    private static boolean[] ticks(ListView list) {
        boolean[] ticks = new boolean[list.getChildCount()];
        for (int row = 0; row < ticks.length; row++) {
            ticks[row] = ((CheckBox) list.getChildAt(row).findViewById(R.id.cbBtDeviceSelected)).isChecked();
        }
        return ticks;
    }

    @Test
    public void tickingARowChoosesTheDeviceThatConnectUses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Saving FIRST before the list is built makes the first row start ticked.
        activity.getSharedPreferences(StoredPairedDevice.MY_PREF, Context.MODE_PRIVATE).edit()
                .putString(StoredPairedDevice.MAC_KEY, FIRST).apply();
        ListView list = shown(activity);
        assertEquals(Arrays.asList("Luna2 01", FIRST, "Luna2 02", SECOND), Arrays.asList(
                text(list, 0, R.id.tvBtName), text(list, 0, R.id.tvBtAddress),
                text(list, 1, R.id.tvBtName), text(list, 1, R.id.tvBtAddress)));
        assertArrayEquals(new boolean[]{true, false}, ticks(list));

        // Clicking row 1's checkbox unticks row 0 and saves SECOND in the same preferences.
        list.getChildAt(1).findViewById(R.id.cbBtDeviceSelected).performClick();
        assertArrayEquals(new boolean[]{false, true}, ticks(list));
        assertEquals(SECOND, activity.getSharedPreferences(StoredPairedDevice.MY_PREF, Context.MODE_PRIVATE)
                .getString(StoredPairedDevice.MAC_KEY, ""));
        // A new list with a new adapter ticks its rows from the saved address alone, not from the
        // old views.
        ListView again = shown(activity);
        assertArrayEquals(new boolean[]{false, true}, ticks(again));
        // the ticked row's view, recycled for the other device, shows it unticked
        View recycled = again.getAdapter().getView(0, again.getChildAt(1), again);
        assertFalse(((CheckBox) recycled.findViewById(R.id.cbBtDeviceSelected)).isChecked());

        // Shared preferences are per application, so this host's module reads the SECOND address
        // saved through the other activity.
        ReactHost host = new ReactHost().readyForBluetooth();
        Luna2Device second = new Luna2Device(activity.getCacheDir());
        ShadowLuna2BluetoothDevice.pair("Luna2 02", SECOND, second);
        assertEquals(Arrays.asList("ok", true), host.call((ok, err) -> host.module.connect(ok, err)));
        assertTrue(host.module.checkConnect());
    }
}
