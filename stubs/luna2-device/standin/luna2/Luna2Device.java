// Stand-in for the Luna2 recording device at the far end of the RFCOMM link: it reads the app's
// request frames and answers each with one reply frame worked out from its own state (settings,
// run flag, battery, clock, versions, a folder that stands for its SD card, the firmware it got).
package standin.luna2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Luna2Device {
    /** The largest part of a file that one reply carries. */
    static final int PART_SIZE = 340;
    private static final Map<String, Luna2Device> PAIRED = new ConcurrentHashMap<>();

    public final JSONObject settings = new JSONObject();
    public volatile int batterySocPercentage = 100;
    public volatile boolean lunaRun;
    public volatile String hwVersion = "1.0";
    public volatile String fwVersion = "luna2-1.0.0";
    public volatile int sdCardSizeMb = 1024;
    public volatile long clockSeconds;
    public final File sdCard;
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private volatile boolean poweredOn = true;

    public Luna2Device(File sdCard) {
        this.sdCard = sdCard;
        try {
            for (String key : new String[]{"dm_enable", "im_enable", "ld_enable", "vibro_enable", "leds_enable",
                    "alarm_enable", "restart_enable", "debug_enable", "compact_log"}) {
                settings.put(key, false);
            }
            settings.put("dm_start_time", 0).put("dm_interval", 10).put("dm_duration", 60)
                    .put("im_start_time", 3).put("im_interval", 10).put("im_duration", 60)
                    .put("ld_start_time", 0).put("ld_interval", 5).put("ld_th", 50).put("ld_pst", 30)
                    .put("volume", 10).put("vibro_intense", 50).put("leds_intense", 50)
                    .put("mic_level", 600).put("mic_delay", 500).put("tmz_offset", 3)
                    .put("ed_sm_th", 8000).put("ed_bpmm_th", 1500);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes this device answer at the given Bluetooth address. */
    public static void pair(String address, Luna2Device device) {
        PAIRED.put(address, device);
    }

    static Luna2Device at(String address) {
        return PAIRED.get(address);
    }

    public synchronized byte[] firmware() {
        return firmware.toByteArray();
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    /**
     * Serves one link on a thread of its own: requests come from fromApp, replies go to toApp.
     * linkUp runs once the device has taken the link, which is what lets the app's connect return.
     */
    void serve(InputStream fromApp, OutputStream toApp, Runnable linkUp) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(300);
                linkUp.run();
                DataInputStream in = new DataInputStream(fromApp);
                while (poweredOn) {
                    int headerSize = in.read();
                    if (headerSize < 0) {
                        break;
                    }
                    byte headerCheckSum = in.readByte();
                    byte[] header = new byte[headerSize];
                    in.readFully(header);
                    JSONObject request = new JSONObject(new String(header, StandardCharsets.US_ASCII));
                    byte[] payload = new byte[request.getInt("ld")];
                    in.readFully(payload);
                    if (checkSum(header) != headerCheckSum || checkSum(payload) != (byte) request.getInt("csd")) {
                        continue;
                    }
                    toApp.write(answer(request, new JSONObject(new String(payload, StandardCharsets.US_ASCII))));
                    toApp.flush();
                }
            } catch (IOException | JSONException | InterruptedException e) {
                // the link is gone
            }
        }, "luna2-device");
        thread.setDaemon(true);
        thread.start();
    }

    /** One reply frame to one request frame. */
    byte[] answer(JSONObject request, JSONObject payload) throws JSONException {
        String cmd = payload.getString("cmd");
        int current = request.getInt("mc");
        int total = request.getInt("mt");
        boolean done = true;
        Object arg = null;
        switch (cmd) {
            case "get_config":
                arg = settings;
                break;
            case "set_config":
                JSONObject config = payload.getJSONObject("arg");
                for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    settings.put(key, config.get(key));
                }
                break;
            case "set_volume":
                settings.put("volume", payload.getInt("arg"));
                break;
            case "get_status":
                arg = new JSONObject().put("soc", batterySocPercentage).put("luna_run", lunaRun);
                break;
            case "start_luna":
            case "stop_luna":
                lunaRun = cmd.equals("start_luna");
                break;
            case "power_off":
                poweredOn = false;
                break;
            case "get_com_props":
                arg = new JSONObject().put("version_hw", hwVersion).put("version_fw", fwVersion)
                        .put("free_space", sdCardSizeMb - (int) (used(sdCard) / (1024 * 1024)));
                break;
            case "set_time":
                clockSeconds = payload.getLong("arg");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                arg = format.format(new Date(clockSeconds * 1000));
                break;
            case "get_dir_content":
                String[] entries = new File(sdCard, payload.getString("arg")).list();
                done = entries != null;
                if (done && entries.length > 0) {
                    Arrays.sort(entries);
                    total = entries.length;
                    arg = (payload.getString("arg") + "/" + entries[current - 1]).replace("//", "/");
                }
                break;
            case "get_file_content":
            case "get_log":
                File file = new File(sdCard, payload.getString("arg"));
                done = file.isFile();
                if (done) {
                    byte[] content = read(file);
                    total = Math.max(1, (content.length + PART_SIZE - 1) / PART_SIZE);
                    int from = (current - 1) * PART_SIZE;
                    arg = new String(content, from, Math.min(PART_SIZE, content.length - from), StandardCharsets.UTF_8);
                }
                break;
            case "get_file_size":
                file = new File(sdCard, payload.getString("arg"));
                done = file.isFile();
                arg = done ? file.length() : null;
                break;
            case "set_fw":
                receiveFirmwarePart(current, payload.getString("arg"));
                break;
            default:
                done = false;
        }
        JSONObject replyPayload = new JSONObject().put("cmd", cmd);
        if (arg != null) {
            replyPayload.put("arg", arg);
        }
        byte[] data = replyPayload.toString().getBytes(StandardCharsets.UTF_8);
        JSONObject header = new JSONObject().put("csd", checkSum(data)).put("ld", data.length)
                .put("mc", current).put("mt", total).put("ctn", request.getInt("ctn"))
                .put("type", 1).put("res_ok", done ? 1 : 0);
        byte[] headerBytes = header.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[2 + headerBytes.length + data.length];
        frame[0] = (byte) headerBytes.length;
        frame[1] = checkSum(headerBytes);
        System.arraycopy(headerBytes, 0, frame, 2, headerBytes.length);
        System.arraycopy(data, 0, frame, 2 + headerBytes.length, data.length);
        return frame;
    }

    /** A part of the firmware image: two hex digits a byte, each byte sent with 128 added. */
    private synchronized void receiveFirmwarePart(int part, String hex) {
        if (part == 1) {
            firmware.reset();
        }
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            firmware.write(Integer.parseInt(hex.substring(i, i + 2), 16) - 128);
        }
    }

    private static byte[] read(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static long used(File folder) {
        long bytes = 0;
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            bytes += child.isDirectory() ? used(child) : child.length();
        }
        return bytes;
    }

    static byte checkSum(byte[] bytes) {
        byte sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        return sum;
    }
}
