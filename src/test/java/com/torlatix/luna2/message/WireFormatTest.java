/*
 * These tests check the app's Luna2 frames through the app's own classes. Building a
 * CommunicationTask queues its first frame on BTController's static sending queue, and each test
 * take()s the frames it caused from there. The tests read those bytes back with CustomMessage,
 * spoil single bytes to get error statuses, and step a set_fw task part by part with
 * CommunicationTask.getPayload. They also let a started CommunicationTaskController run under
 * ReactHost until finished tasks are cleared.
 */
package com.torlatix.luna2.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlatix.luna2.bluetooth.BTController;
import com.torlatix.luna2.communicationTask.CommunicationTask;
import com.torlatix.luna2.communicationTask.CommunicationTaskController;
import com.torlatix.luna2.customCallbacks.CustomCallbacks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ReactHost;

/** The frames that CustomMessage writes and reads, the parts that set_fw sends, and the task list. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every callback here does nothing, so tasks can report toasts, config and progress without
     * any screen.
     */
    private static final CustomCallbacks QUIET = new CustomCallbacks() {
        public void cbShowToast(String message) { }

        public void cbIsDeviceConnected(boolean connected) { }

        public void cbGetConfig(String configAsString) { }

        public void cbShowExecutionProgress(CommunicationTask commTask) { }
    };

    /** The controllers a task needs, as the module makes them; each task's first frame is queued. */
    @Before
    public void controllers() {
        // Nothing keeps these three objects; only what their constructors do counts here.
        new BTController(RuntimeEnvironment.getApplication(), QUIET);
        new CommunicationTaskController(null);
        new MessageController();
    }

    /**
     * Byte 0 is the header's length, masked with 0xFF so that a length from 128 to 255 is not read
     * as negative; byte 1 is the header checksum (see badHeader below), so the header's JSON
     * starts at index 2.
     */
    private static JSONObject header(byte[] frame) throws Exception {
        return new JSONObject(new String(frame, 2, frame[0] & 0xFF, "US-ASCII"));
    }

    @Test
    public void aFrameIsReadBackWithItsHeaderAndPayload() throws Exception {
        CommunicationTask task = new CommunicationTask("get_status", "main_act", QUIET);
        // take() blocks until the frame queued by the constructor above is there.
        byte[] frame = BTController.getSendingMessageQueue().take().getMessage();

        // Padding the frame into a 4096-byte buffer, as a receive buffer would be, means the test
        // passes only if CustomMessage goes by the given length and not by the array's size.
        CustomMessage read = new CustomMessage(Arrays.copyOf(frame, 4096), frame.length);
        assertEquals(CustomMessage.OK, read.getStatus());
        assertEquals("{\"cmd\":\"get_status\"}", read.getPayload());
        assertEquals(task.getNumber(), read.getMessageCommTaskNum());
        assertEquals(1, read.getMessageCurrent());
        assertEquals(1, read.getMessagesTotal());
        assertEquals(0, read.getMessageType());
        assertEquals(256, read.getCommTaskResultOk());

        // a packet that starts with the device's greeting is read past it
        byte[] greeted = Arrays.copyOf("Hello from LUNA2!".getBytes(StandardCharsets.US_ASCII), 4096);
        // The greeting has 17 ASCII characters, so the frame is copied to start at index 17, and
        // 17 + frame.length bytes are handed over.
        System.arraycopy(frame, 0, greeted, 17, frame.length);
        CustomMessage afterGreeting = new CustomMessage(greeted, 17 + frame.length);
        assertEquals(CustomMessage.OK, afterGreeting.getStatus());
        assertEquals("{\"cmd\":\"get_status\"}", afterGreeting.getPayload());
    }

    @Test
    public void badChecksumsAndShortFramesAreTold() throws Exception {
        new CommunicationTask("get_config", "config_act", QUIET);
        byte[] frame = BTController.getSendingMessageQueue().take().getMessage();

        byte[] badHeader = frame.clone();
        // Changing byte 1 spoils only the header checksum.
        badHeader[1]++;
        assertEquals(CustomMessage.ERROR_HR_CS_NOT_VALID, new CustomMessage(badHeader, frame.length).getStatus());
        byte[] badPayload = frame.clone();
        // The payload ends the frame, so frame.length - 3 falls inside it; the header stays valid
        // and only the data checksum fails.
        badPayload[frame.length - 3]++;
        assertEquals(CustomMessage.ERROR_DATA_CS_NOT_VALID, new CustomMessage(badPayload, frame.length).getStatus());
        // A frame cut 4 bytes short, or cut to 10 bytes inside its header, is reported as
        // incomplete rather than as an error.
        assertEquals(CustomMessage.WAIT_NEXT_CHUNK, new CustomMessage(frame, frame.length - 4).getStatus());
        assertEquals(CustomMessage.WAIT_NEXT_CHUNK, new CustomMessage(frame, 10).getStatus());
    }

    @Test
    public void firmwareGoesIn340BytePartsOfShiftedHex() throws Exception {
        // The (byte) cast wraps, so the values run 0..255 and then start again from 0; 780 = 340 +
        // 340 + 100 gives three parts.
        byte[] image = new byte[780];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), image);
        CommunicationTask task = new CommunicationTask("set_fw", "main_act", QUIET, file.getPath());

        byte[] first = BTController.getSendingMessageQueue().take().getMessage();
        // 3 parts, as 780 / 340 rounded up is 3.
        assertEquals(3, header(first).getInt("mt"));
        assertEquals(1, header(first).getInt("mc"));
        String arg = new JSONObject(task.getCurrentMessagePayload()).getString("arg");
        // 340 bytes at two hex digits a byte.
        assertEquals(680, arg.length());
        // Bytes 0, 1 and 2 with 128 added are 0x80, 0x81 and 0x82.
        assertEquals("808182", arg.substring(0, 6));
        CommunicationTask.getPayload(task);
        assertEquals(CommunicationTask.binToHex(Arrays.copyOfRange(image, 340, 680)),
                new JSONObject(task.getCurrentMessagePayload()).getString("arg"));
        CommunicationTask.getPayload(task);
        assertEquals(CommunicationTask.binToHex(Arrays.copyOfRange(image, 680, 780)),
                new JSONObject(task.getCurrentMessagePayload()).getString("arg"));
        // asked past the last part, it builds nothing
        CommunicationTask.getPayload(task);
        assertEquals("", task.getCurrentMessagePayload());

        // Adding 128 flips the top bit: 0→80, -1 (ff)→7f, -128 (80)→00, 127→ff, 15→8f.
        assertEquals("807f00ff8f", CommunicationTask.binToHex(new byte[]{0, -1, -128, 127, 15}));
    }

    @Test
    public void tasksDoneTogetherLeaveTheListAtTheNextTick() throws Exception {
        ReactHost host = new ReactHost();
        CommunicationTaskController controller = new CommunicationTaskController(host.activity);
        // Started, so that its thread runs while the host idles below.
        controller.start();
        String[] commands = {"start_luna", "stop_luna", "power_off", "get_com_props", "get_device_number",
                "get_config", "get_status", "set_time", "get_log", "delete_file", "delete_dir"};
        List<CommunicationTask> tasks = new ArrayList<>();
        for (String cmd : commands) {
            tasks.add(new CommunicationTask(cmd, "main_act", QUIET, "/log"));
            // Each queued first frame is drained, so none is left on the shared queue.
            BTController.getSendingMessageQueue().take();
        }
        tasks.forEach(task -> task.setTaskDone(true));
        // All eleven tasks are marked done at once; the test expects each command to count as new
        // again within 5000 ms.
        assertTrue(host.idleUntil(() -> Arrays.stream(commands).allMatch(CommunicationTaskController::isNewCommand), 5000));
        // Asks the controller's thread to stop, so it does not run on into other tests.
        controller.interrupt();
    }

    /** A task made from a raw payload has no command and no callback; neither may break a thread. */
    @Test
    public void aProgrammingTaskOutlivesItsLifetimeQuietly() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected here instead of being printed; the finally
        // block puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // A JSON payload and an int instead of a command and a callback select the raw-payload
            // constructor.
            CommunicationTask task = new CommunicationTask("{\"cmd\":\"get_status\"}", "main_act", 0);
            BTController.getSendingMessageQueue().take();
            assertTrue(CommunicationTaskController.isNewCommand("get_status"));
            while (!task.getIsLifetimeElapsed()) {
                Thread.sleep(100);
            }
            // The extra 200 ms gives a tick that runs after the lifetime has elapsed time to throw
            // before the check.
            Thread.sleep(200);
            // Only exceptions whose stack mentions lifetimeTick fail the test; the message lists
            // everything that was caught.
            assertTrue(uncaught.toString(), uncaught.stream()
                    .noneMatch(e -> Arrays.toString(e.getStackTrace()).contains("lifetimeTick")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
