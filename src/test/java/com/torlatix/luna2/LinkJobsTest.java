package com.torlatix.luna2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;

import com.facebook.react.bridge.WritableNativeArray;
import com.torlatix.luna2.bluetooth.BTController;
import com.torlatix.luna2.bluetooth.SendThread;
import com.torlatix.luna2.communicationTask.CommunicationTaskController;
import com.torlatix.luna2.message.MessageController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import example.ReactHost;
import standin.luna2.Luna2Device;
import standin.luna2.ShadowLuna2BluetoothDevice;

/** Paired devices, the link, its reports, permissions and orientation. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
    /**
     * DeviceJobsTest pairs and connects at this same address.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder();
    private ReactHost host;
    private Luna2Device luna2;

    @Before
    public void pairLuna2() {
        host = new ReactHost();
        luna2 = new Luna2Device(sdCard.getRoot());
        ShadowLuna2BluetoothDevice.pair("Luna2", ADDRESS, luna2);
    }

    @Test
    public void pairedDevicesAreListedAndNeedTheAdapterOn() throws Exception {
        host.readyForBluetooth();
        List<Object> answer = host.call(cb -> host.module.getDevicesList(cb));
        List<Object> devices = ((WritableNativeArray) answer.get(0)).toArrayList();
        assertEquals(1, devices.size());
        assertEquals("Luna2", ((Map<?, ?>) devices.get(0)).get("name"));
        assertEquals(ADDRESS, ((Map<?, ?>) devices.get(0)).get("address"));

        BTController.disableAdapter();
        // With the adapter off getDevicesList returns false and shows a toast; the callback throws
        // if it is ever called, so any answer fails the test.
        assertFalse(host.module.getDevicesList(cb -> { throw new AssertionError("answered"); }));
        assertEquals("Необходимо включить Bluetooth", ShadowToast.getTextOfLatestToast());
        BTController.enableAdapter();
        assertTrue(BTController.isAdapterEnabled());
    }

    /**
     * Counts the live send threads, message controllers and task controllers; comparing the count
     * before and after a reconnect shows that the replaced workers end instead of piling up.
     */
    private static long workerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof SendThread
                || thread instanceof MessageController || thread instanceof CommunicationTaskController).count();
    }

    @Test
    public void connectBringsTheLinkUpAndCloseConnectionDropsIt() throws Exception {
        // asked with the adapter off, connect only says so and leaves no answer waiting
        BTController.disableAdapter();
        host.module.connect(ok -> { }, err -> { });
        assertEquals("Необходимо включить Bluetooth", ShadowToast.getTextOfLatestToast());

        assertTrue(host.readyForBluetooth().connectTo(ADDRESS));
        assertTrue(ShadowToast.showedToast("Соединение установлено"));
        // The count with exactly one link up is the baseline for the check after reconnecting.
        long workers = workerThreads();

        host.module.closeConnection();
        // closeConnection drops the link asynchronously, so checkConnect is polled for up to 5
        // seconds.
        assertTrue(host.idleUntil(() -> !host.module.checkConnect(), 5000));
        // the old receive thread reports the drop too, once its read sees the device end gone
        host.idleUntil(() -> false, 4000);

        // Reconnecting to the same address must work once the old link's drop has been fully
        // reported.
        assertTrue(host.connectTo(ADDRESS));
        // the first link's send thread and the controllers that the new ones replaced have ended
        assertTrue(host.idleUntil(() -> workerThreads() == workers, 5000));
        // connect while connected disconnects
        assertEquals(Arrays.asList("ok", false), host.call((ok, err) -> host.module.connect(ok, err)));
        // The answer is the link state after the call, false here, given through the success
        // callback.
        assertFalse(host.module.checkConnect());
    }

    @Test
    public void connectWithNoDeviceChosenSaysSo() {
        // No address is saved yet, so connect shows the no-device toast; it may appear only once
        // the looper runs, hence the poll.
        host.readyForBluetooth().module.connect(ok -> { }, err -> { });
        assertTrue(host.idleUntil(() -> ShadowToast.showedToast("Устройство не выбрано..."), 5000));
        assertFalse(host.module.checkConnect());
        // with no link, a message to send goes nowhere
        new BTController(host.context, host.module).sendMessage("{\"cmd\":\"get_status\"}");
    }

    @Test
    public void aDeviceThatDoesNotAnswerIsReported() throws Exception {
        // Nothing is paired at this address, so no working link comes up: connectTo reports false
        // and the failure toast is shown.
        assertFalse(host.readyForBluetooth().connectTo("66:77:88:99:AA:BB"));
        assertEquals("Не удалось установить соединение", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothPermissionIsCheckedAndRequested() {
        // The host has not granted anything yet, so the check is false; the request then asks the
        // activity for all three permissions with request code 3001.
        assertFalse(host.module.checkBluetoothPermission());
        host.module.getBluetoothPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(3001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);

        // Once the shadow application grants them, the same check passes.
        assertTrue(host.readyForBluetooth().module.checkBluetoothPermission());
    }

    @Test
    public void orientationFollowsTheCalls() {
        // Each call sets the activity's requested orientation right away; landscape, portrait and
        // user are checked in turn.
        host.module.setOrientationLANDSCAPE();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        host.module.setOrientationPORTRAIT();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        host.module.setOrientationUSER();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, host.activity.getRequestedOrientation());
    }
}
