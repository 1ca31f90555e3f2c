/*
 * Checks Device settings reached by name and through JsonUtil, which reads from and writes into
 * whichever Device was last installed with setDeviceInstance. Each test installs a new Device
 * built with a null argument, so no value carries over from another test. The cases cover range
 * texts, get and set by name, the ordered parameters list, a config round trip and the parsing of
 * the device's common props.
 */
package com.torlatix.luna2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlatix.luna2.Json.JsonUtil;
import com.torlatix.luna2.ListDeviceConfig.ListParameters;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings reached by name on the shared Device, and their JSON forms. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndJsonTest {
    private Device device;

    @Before
    public void sharedDevice() {
        device = new Device(null);
        Device.setDeviceInstance(device);
    }

    @Test
    public void rangesComeFromTheLimitsOrAreUndefined() {
        assertEquals("[1...120]", device.getParameterRange("dmInterval"));
        assertEquals("[-12...12]", device.getParameterRange("tmzOffset"));
        // A setting with no limits gives the bracketed undefined marker text instead of a
        // [min...max] range.
        assertEquals("[не определен]", device.getParameterRange("ldInterval"));
    }

    @Test
    public void settingsAreSetAndReadByName() {
        device.invokeSetMethod("micLevel", 700);
        assertEquals(700, device.getMicLevel());
        // invokeGetMethod gives the same value as the typed getter, so a name maps to the same
        // field both ways.
        assertEquals(700, device.invokeGetMethod("micLevel"));
        device.invokeSetMethod("ledsOn", true);
        assertTrue(device.invokeIsMethod("ledsOn"));
        assertFalse(device.invokeIsMethod("vibroOn"));
    }

    @Test
    public void theParametersListFollowsTheScreenOrder() {
        device.setVolume(9);
        List<String> names = new ArrayList<>();
        for (ListParameters parameter : device.getDeviceParametersList()) {
            names.add(parameter.getParameterName() + ":" + parameter.getParameterType());
        }
        // Twenty-five entries in a fixed order; index 12 is volume, so the 9 set above appears
        // there, and indices 9 to 12 pin the ld settings just before it.
        assertEquals(25, names.size());
        assertEquals("dmEnable:bool", names.get(0));
        assertEquals("[ldAlarmTh:numeric, ldStartTime:numeric, ldInterval:numeric, volume:numeric]",
                names.subList(9, 13).toString());
        assertEquals("edBpmModeTh:numeric", names.get(24));
        assertEquals(9, device.getDeviceParametersList().get(12).getParameterValueInt());
    }

    @Test
    public void configRoundTripsThroughJson() {
        device.setDmEnable(true);
        device.setLdPriorSleepTime(45);
        device.setEdSignalModeTh(9000);
        String config = JsonUtil.readConfig();

        // The copy becomes the shared instance, so writeConfig fills it rather than the first
        // device.
        Device copy = new Device(null);
        Device.setDeviceInstance(copy);
        assertTrue(JsonUtil.writeConfig(config));
        // Reading the copy back gives the very same JSON text, so every value and the key order
        // survive the trip.
        assertEquals(config, JsonUtil.readConfig());
        assertTrue(copy.isDmEnable());
        assertEquals(45, copy.getLdPriorSleepTime());
        // A key that is not a known setting makes writeConfig return false.
        assertFalse(JsonUtil.writeConfig("{\"unknown\":1}"));
    }

    @Test
    public void firmwareVersionKeepsThePartAfterTheFirstDash() {
        assertTrue(JsonUtil.writeCommonProps("{\"version_hw\":\"2\",\"version_fw\":\"luna2-1.2-rc\",\"free_space\":7}"));
        // "luna2-1.2-rc" splits at its dashes and keeps only the piece after the first one, "1.2",
        // so the "-rc" tail is dropped as well.
        assertEquals("1.2", device.getFwVersion());
        assertEquals("2", device.getHwVersion());
        assertEquals(7, device.getSdCardFreeSpaceMb());
        // a version with no dash is kept whole
        assertTrue(JsonUtil.writeCommonProps("{\"version_fw\":\"1.0.7\"}"));
        assertEquals("1.0.7", device.getFwVersion());
    }
}
