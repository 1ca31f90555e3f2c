package com.torlatix.luna2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableNativeArray;
import com.torlatix.luna2.communicationTask.CommunicationTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import example.ReactHost;
import standin.luna2.Luna2Device;
import standin.luna2.ShadowLuna2BluetoothDevice;

/** The device's commands, each through Luna2Package's module connected to the Luna2 device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder();
    private ReactHost host;
    private Luna2Module module;
    private Luna2Device luna2;

    @Before
    public void connect() throws Exception {
        host = new ReactHost().readyForBluetooth();
        module = host.module;
        luna2 = new Luna2Device(sdCard.getRoot());
        ShadowLuna2BluetoothDevice.pair("Luna2", LinkJobsTest.ADDRESS, luna2);
        assertTrue(host.connectTo(LinkJobsTest.ADDRESS));
    }

    /**
     * The element at that index is the WritableNativeArray the module passed, turned into plain
     * lists and maps so it can be compared with HashMaps.
     */
    private static List<Object> rows(List<Object> answer, int index) {
        return ((WritableNativeArray) answer.get(index)).toArrayList();
    }

    /**
     * Takes the arguments as alternating key and value, so it needs an even count; each caller
     * here passes pairs.
     */
    private static Map<String, Object> row(String... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /**
     * The path is relative to the card root; parent folders are made first so nested paths such as
     * log/old/c.log can be written.
     */
    private File file(String path, byte[] content) throws Exception {
        File file = new File(sdCard.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Lowercase letters repeating from a to z, so the content is printable ASCII of an exact
     * length; text(5) is "abcde".
     */
    private static byte[] text(int length) {
        byte[] content = new byte[length];
        for (int i = 0; i < length; i++) {
            content[i] = (byte) ('a' + i % 26);
        }
        return content;
    }

    @Test
    public void initDeviceAnswersTheDeviceSettings() throws Exception {
        luna2.settings.put("dm_interval", 25).put("leds_enable", true);
        List<Object> answer = host.call((ok, err) -> module.initDevice(ok, err));
        assertEquals("ok", answer.get(0));
        List<Object> settings = rows(answer, 1);
        // row holds only strings, so the number or boolean value is put in separately to match the
        // typed value the module sends.
        Map<String, Object> dmInterval = new HashMap<>(row("name", "dmInterval", "type", "numeric", "range", "[1...120]"));
        dmInterval.put("value", 25);
        assertEquals(dmInterval, settings.get(2));
        Map<String, Object> ledsOn = new HashMap<>(row("name", "ledsOn", "type", "bool", "range", "[не определен]"));
        ledsOn.put("value", true);
        assertEquals(ledsOn, settings.get(15));

        // The list fetched on its own must equal the rows initDevice answered with.
        assertEquals(settings, rows(host.call(cb -> module.getDeviceParamsList(cb)), 0));
    }

    @Test
    public void storedSettingsReachTheDevice() throws Exception {
        host.call((ok, err) -> module.initDevice(ok, err));
        module.storeBParam("dmEnable", true);
        module.storeIParam("micLevel", 900);
        assertEquals(Arrays.asList("ok", true), host.call((ok, err) -> module.updateDeviceConfig(ok, err)));
        assertTrue(luna2.settings.getBoolean("dm_enable"));
        assertEquals(900, luna2.settings.getInt("mic_level"));

        module.setVolume(17);
        assertTrue(host.idleUntil(() -> luna2.settings.optInt("volume") == 17, 10000));

        // set_config that the device reports not done answers the error callback
        assertEquals(Arrays.asList("err", false), host.call((ok, err) -> {
            module.updateDeviceConfig(ok, err);
            // The not-done report is given synchronously inside the call, before the host idles
            // the looper for the answer, and it must end in the err callback with false.
            CommunicationTask notDone = new CommunicationTask("set_config", "config_act", module);
            notDone.setStatus(CommunicationTask.STATUS_NOT_DONE);
            module.cbShowExecutionProgress(notDone);
        }));
    }

    @Test
    public void statusIsTheDevicesBatteryAndRunFlag() throws Exception {
        luna2.batterySocPercentage = 42;
        assertEquals(Collections.singletonList(row("batterySocPercentage", "42", "isLunaRun", "false")),
                rows(host.call((ok, err) -> module.getStatus(ok, err)), 1));
    }

    @Test
    public void startAndStopSwitchTheRunFlag() throws Exception {
        assertEquals(Arrays.asList("ok", true), host.call((ok, err) -> module.start(ok, err)));
        assertTrue(luna2.lunaRun);
        // After start, getStatus reports the run flag as the string "true".
        assertEquals("true", ((Map<?, ?>) rows(host.call((ok, err) -> module.getStatus(ok, err)), 1).get(0)).get("isLunaRun"));
        assertEquals(Arrays.asList("ok", true), host.call((ok, err) -> module.stop(ok, err)));
        assertFalse(luna2.lunaRun);
    }

    @Test
    public void powerOffAnswersFalseAndTheLinkDrops() throws Exception {
        assertEquals(Arrays.asList("ok", false), host.call((ok, err) -> module.powerOffDevice(ok, err)));
        assertFalse(luna2.isPoweredOn());
        assertTrue(host.idleUntil(() -> !module.checkConnect(), 10000));

        // With no link the command is not sent: it only shows the toast asking to connect first,
        // and neither callback is awaited.
        module.powerOffDevice(ok -> { }, err -> { });
        assertEquals("Необходимо подключиться к устройству", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void propsAreTheDevicesVersionsAndFreeSpace() throws Exception {
        luna2.hwVersion = "2.1";
        luna2.fwVersion = "luna2-3.4.5";
        // Free space is the card size less what the files take: 64 MB minus the 3 MB file gives
        // 61, answered as text.
        luna2.sdCardSizeMb = 64;
        file("data/big.bin", new byte[3 * 1024 * 1024]);
        assertEquals(Collections.singletonList(row("hwVersion", "2.1", "fwVersion", "3.4.5", "sdCardFreeSpaceMb", "61")),
                rows(host.call(cb -> module.getProps(cb)), 0));
    }

    @Test
    public void debugSetTimeSetsTheDeviceClock() throws Exception {
        // The device clock is expected in local time counted as seconds, the zone's raw offset
        // added to UTC now; 5 seconds of slack covers the round trip, and the answer is that clock
        // printed as if it were UTC, so it reads as local wall time.
        long now = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
        List<Object> answer = host.call(cb -> module.debugSetTime(cb));
        assertTrue(Math.abs(luna2.clockSeconds - now) < 5);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(Collections.singletonList(format.format(luna2.clockSeconds * 1000)), answer);
    }

    @Test
    public void dirContentHasOneRowPerEntry() throws Exception {
        file("log/b.log", text(5));
        file("log/a.log", text(5));
        file("log/old/c.log", text(5));
        // Entries come sorted by name as absolute paths from the card root; a subfolder is a
        // single row, and its files are not listed.
        assertEquals(Arrays.asList(row("path", "/log/a.log"), row("path", "/log/b.log"), row("path", "/log/old")),
                rows(host.call(cb -> module.getDirContent("/log", cb)), 0));
    }

    @Test
    public void fileContentComesWholeOverSeveralPartsAndItsSizeToo() throws Exception {
        byte[] content = text(800);
        // The 800 bytes arrive over several parts yet are answered as one string, and the size
        // comes back as the decimal text "800".
        file("rec/night.txt", content);
        assertEquals(Collections.singletonList(new String(content, StandardCharsets.US_ASCII)),
                host.call(cb -> module.getFile("/rec/night.txt", cb)));
        assertEquals(Collections.singletonList("800"), host.call(cb -> module.getFileSize("/rec/night.txt", cb)));

        // 118 control bytes take six characters each in the reply's JSON, so the reply frame is a
        // little over the 1024 bytes that the link's pipe holds and its tail comes in a short read
        byte[] escaped = text(340);
        Arrays.fill(escaped, 0, 118, (byte) 1);
        Arrays.fill(escaped, 118, 122, (byte) '/');
        file("rec/tail.txt", escaped);
        assertEquals(Collections.singletonList(new String(escaped, StandardCharsets.US_ASCII)),
                host.call(cb -> module.getFile("/rec/tail.txt", cb)));
    }

    @Test
    public void aFileTheDeviceLacksGetsNoAnswer() throws Exception {
        // A missing file gives no answer at all, not an err answer, so the 8 second wait ends with
        // null.
        assertNull(host.call(cb -> module.getFile("/rec/missing.txt", cb), 8000));
    }

    @Test
    public void theLogComesInPartsAndTheSpinnerReaches100() throws Exception {
        file("log/example.log", text(1000));
        TreeSet<Integer> seen = new TreeSet<>();
        // debugReceiveLog takes no callback; the spinner value is sampled on every idle pass, and
        // for this 1000-byte log the only values allowed between 1 and 99 are 33 and 66, at least
        // one of which must be seen before 100.
        module.debugReceiveLog();
        assertTrue(host.idleUntil(() -> {
            int progress = module.getSpinerProgress();
            seen.add(progress);
            return progress == 100 && seen.subSet(1, 100).size() > 0;
        }, 20000));
        assertTrue(seen.toString(), seen.subSet(1, 100).stream().allMatch(p -> p == 33 || p == 66));
    }

    @Test
    public void firmwareIsSentWholeAndNeedsAFile() throws Exception {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            // i * 7 wrapping at 256 makes the image non-uniform, so a chunk sent out of order or
            // dropped would change the comparison.
            image[i] = (byte) (i * 7);
        }
        File firmware = file("fw.bin", image);
        assertEquals(Collections.singletonList(true), host.call(cb -> module.updateFirmware(firmware.getPath(), cb)));
        assertArrayEquals(image, luna2.firmware());

        // An empty path starts no transfer; it only shows the toast asking to choose a file.
        module.updateFirmware("", cb -> { });
        assertEquals("Выберите файл для обновления", ShadowToast.getTextOfLatestToast());
    }
}
