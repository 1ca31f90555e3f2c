// Robolectric shadow of BluetoothDevice for the Luna2 device stand-in: the app's insecure RFCOMM
// socket, which Robolectric leaves unshadowed, is wired to the Luna2Device paired at that address.
package standin.luna2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowLuna2BluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    /** Pairs the Luna2 stand-in with the adapter under a name and an address. */
    public static BluetoothDevice pair(String name, String address, Luna2Device luna2) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        Luna2Device.pair(address, luna2);
        return device;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = shadowOf(socket);
        Luna2Device luna2 = Luna2Device.at(device.getAddress());
        if (luna2 == null || !luna2.isPoweredOn()) {
            // nothing answers there: connect() fails as it does out of range
            socket.close();
            return socket;
        }
        link.blockConnect();
        luna2.serve(link.getOutputStreamSink(), link.getInputStreamFeeder(), link::unblockConnect);
        return socket;
    }
}
