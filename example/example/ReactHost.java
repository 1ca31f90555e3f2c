// Plays React Native's part under Robolectric, and no more: an activity resumed on a
// ReactApplicationContext, the module taken from Luna2Package, and calls made as the app's
// JavaScript makes them, the main looper idled while an answer is awaited.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.torlatix.luna2.Luna2Module;
import com.torlatix.luna2.Luna2Package;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

public class ReactHost {
    /**
     * Long enough for the file transfers; a call that runs out of time returns null rather than
     * throwing.
     */
    private static final long ANSWER_TIMEOUT_MS = 30000;

    public final Activity activity;
    public final ReactApplicationContext context;
    public final Luna2Module module;

    public ReactHost() {
        // setup() brings the activity to resumed, and the permission requests and orientation
        // calls act on that activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity);
        // Resuming the context makes this activity its current one, which the module reaches
        // through the context.
        context.onHostResume(activity);
        // Luna2Package makes exactly one module, so index 0 is the Luna2Module.
        module = (Luna2Module) new Luna2Package().createNativeModules(context).get(0);
    }

    /** What a phone set up for the app has: the Bluetooth permissions granted and the adapter on. */
    public ReactHost readyForBluetooth() {
        // checkBluetoothPermission holds only once all three are granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return this;
    }

    /** Chooses the device at that address and connects; true once the module reports the link up. */
    public boolean connectTo(String address) throws Exception {
        module.savePreferences(address);
        List<Object> answer = call((ok, err) -> module.connect(ok, err));
        // Both checks must pass: the success callback answered with true, and the module sees the
        // link. A null answer means the wait ran out.
        return answer != null && answer.equals(Arrays.asList("ok", true)) && module.checkConnect();
    }

    /** A module method that answers through one callback. */
    public interface OneCallback {
        void call(Callback callback) throws Exception;
    }

    /** A module method that answers through a success or an error callback. */
    public interface TwoCallbacks {
        void call(Callback ok, Callback err) throws Exception;
    }

    /** Calls a method that answers through one callback: what it got, or null when nothing came. */
    public List<Object> call(OneCallback method) throws Exception {
        return call(method, ANSWER_TIMEOUT_MS);
    }

    public List<Object> call(OneCallback method, long timeoutMs) throws Exception {
        AtomicReference<List<Object>> answer = new AtomicReference<>();
        // answer stays null until the callback fires, and that is what the wait checks. A callback
        // with no arguments still counts as an answer, because an empty list is not null.
        method.call(args -> answer.set(new ArrayList<>(Arrays.asList(args))));
        idleUntil(() -> answer.get() != null, timeoutMs);
        return answer.get();
    }

    /** Calls a method with a success and an error callback: "ok" or "err", then what it got. */
    public List<Object> call(TwoCallbacks method) throws Exception {
        AtomicReference<List<Object>> answer = new AtomicReference<>();
        // Each answer is tagged "ok" or "err" first, so ["ok", true] means the success callback
        // got true. If both callbacks fire, the later one is kept.
        method.call(args -> answer.set(answered("ok", args)), args -> answer.set(answered("err", args)));
        idleUntil(() -> answer.get() != null, ANSWER_TIMEOUT_MS);
        return answer.get();
    }

    private static List<Object> answered(String which, Object[] args) {
        List<Object> answer = new ArrayList<>();
        answer.add(which);
        answer.addAll(Arrays.asList(args));
        return answer;
    }

    /** Runs the main looper until the condition holds or the time is up; says which. */
    public boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // A wall-clock deadline, because answers come from the module's own threads between idles.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Main-thread work is run before every check, so an answer posted to the main looper
            // is seen even on the first pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before the deadline, so a condition that holds by then
            // still returns true; a timeout of 0 gives exactly one pass.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // This pause lets the background threads make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller, and reports false as a timeout
                // does.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
