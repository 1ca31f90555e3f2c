// The README's example: the module driven as the app's JavaScript drives it, against the Luna2
// device stand-in, each call printed with what its callback received. It asserts nothing and is
// not part of the test run; run it with: mvn -q test -Dtest=Luna2Example
package example;

import com.facebook.react.bridge.WritableNativeArray;
import com.torlatix.luna2.Luna2Module;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.luna2.Luna2Device;
import standin.luna2.ShadowLuna2BluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class Luna2Example {

    @Test
    public void run() throws Exception {
        // The device's files live in a fresh temporary directory, so every run starts from an
        // empty card.
        File sdCard = Files.createTempDirectory("luna2-sd").toFile();
        Luna2Device luna2 = new Luna2Device(sdCard);
        // getStatus reports this back as the string "87".
        luna2.batterySocPercentage = 87;

        // Permissions and the adapter are made ready before anything is asked; with the adapter
        // off, getDevicesList gives no answer.
        ReactHost host = new ReactHost().readyForBluetooth();
        ShadowLuna2BluetoothDevice.pair("Luna2", "00:11:22:33:44:55", luna2);
        Luna2Module module = host.module;

        List<Object> devices = show("getDevicesList", host.call(cb -> module.getDevicesList(cb)));
        // The first callback argument is an array of maps, and its first row is the device paired
        // above, with its name and address.
        Map<?, ?> first = (Map<?, ?>) ((WritableNativeArray) devices.get(0)).toArrayList().get(0);
        String address = (String) first.get("address");
        // connect uses the address saved here.
        module.savePreferences(address);
        System.out.println("savePreferences(" + address + ")");
        show("connect", host.call((ok, err) -> module.connect(ok, err)));
        show("getStatus", host.call((ok, err) -> module.getStatus(ok, err)));
        show("start", host.call((ok, err) -> module.start(ok, err)));
        show("getStatus", host.call((ok, err) -> module.getStatus(ok, err)));
        show("stop", host.call((ok, err) -> module.stop(ok, err)));
        module.closeConnection();
        // checkConnect can still be true right after closeConnection, so the looper is idled until
        // it turns false, for at most five seconds.
        host.idleUntil(() -> !module.checkConnect(), 5000);
        System.out.println("closeConnection -> checkConnect() = " + module.checkConnect());
    }

    private static List<Object> show(String call, List<Object> answer) {
        System.out.println(call + " -> " + (answer == null ? "no answer" : answer));
        return answer;
    }
}
