/*
 * Converts between the shared Device state and JSON in both directions. The getJson methods wrap
 * plain values or lists into React Native WritableArrays. Each element is first built as an
 * org.json JSONObject and then turned into a WritableMap by convertJsonToMap. readConfig writes
 * the configuration fields of Device into one JSON string under Protocol keys. writeConfig,
 * writeStatus and writeCommonProps parse an incoming JSON string, collect its field names with
 * Jackson through getKeys, and copy each recognised field into Device through its setter.
 */
package com.torlatix.luna2.Json;

import android.util.Log;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torlatix.luna2.Device;
import com.torlatix.luna2.ListBtConnectedDevicesAdapter.ListDevices;
import com.torlatix.luna2.ListDeviceConfig.ListParameters;
import com.torlatix.luna2.Protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON builder class
 */
public class JsonUtil {


    /**
     * Returns one map per list entry, in list order, with the entry under "path"; an empty list
     * gives an empty array. Because the try wraps the whole loop, a JSONException stops it and is
     * logged, and the maps already pushed are still returned.
     */
    public static WritableArray getJsonDirValues(
            ArrayList<String> list) {

        WritableArray writableArray = new WritableNativeArray();

        try {
            for ( String value : list) {

                //Create a new object for each list item
                JSONObject itemObject = new JSONObject();
                //Add objects content to this object
                itemObject.put("path", value);
                //Add this object to our main Json object
                writableArray.pushMap(convertJsonToMap(itemObject));
            }
        } catch (JSONException e) {
            Log.d("MyLog", "JSON: exception occurred while convert to string", e);
        }

        return  writableArray;
    } //getJsonDirValues(.)

    /**
     * Returns a one-element array holding a single map with both arguments, or an empty array if a
     * JSONException is logged. Both values stay strings in the map, because convertJsonToMap sends
     * String values to putString.
     */
    public static WritableArray getJsonStatus(
            String batterySocPercentage,
            String isLunaRun
    ) {

        WritableArray writableArray = new WritableNativeArray();

        try {
            //Create a new object
            JSONObject itemObject = new JSONObject();
            //Add objects content to this object
            itemObject.put("batterySocPercentage", batterySocPercentage);
            itemObject.put("isLunaRun", isLunaRun);
            //Add this object to our main Json object
            writableArray.pushMap(convertJsonToMap(itemObject));
        } catch (JSONException e) {
            Log.d("MyLog", "JSON: exception occurred while convert to string", e);
        }

        return  writableArray;
    } //getJsonStatus(.)

    /**
     * Builds a one-element array with a single map, like getJsonStatus. All three arguments are
     * strings, so sdCardFreeSpaceMb reaches the JavaScript side as text, not as a number.
     */
    public static WritableArray getJsonProps(
            String hwVersion,
            String fwVersion,
            String sdCardFreeSpaceMb)
    {
        WritableArray writableArray = new WritableNativeArray();

        try {
            //Create a new object
            JSONObject itemObject = new JSONObject();
            //Add objects content to this object
            itemObject.put("hwVersion", hwVersion);
            itemObject.put("fwVersion", fwVersion);
            itemObject.put("sdCardFreeSpaceMb", sdCardFreeSpaceMb);
            //Add this object to our main Json object
            writableArray.pushMap(convertJsonToMap(itemObject));
        } catch (JSONException e) {
            Log.d( "MyLog", "JSON: exception occurred while convert to string", e);
        }

        return  writableArray;
    } //getJsonProps(.)

    /**
     * Builds one map per parameter with name, type and range. It adds "value" only for the types
     * "bool" and "numeric", so any other type string leaves the key absent rather than set to
     * null.
     */
    public static WritableArray getJsonDeviceParameters(ArrayList<ListParameters> list) {


        // The range of every entry is looked up on this shared instance by parameter name, so each
        // name in the list triggers one lookup.
        Device device = Device.getDeviceInstance();

        WritableArray writableArray = new WritableNativeArray();

        try {
            for ( ListParameters value : list) {

                //Create a new object for each list item
                JSONObject itemObject = new JSONObject();
                //Add objects content to this object
                itemObject.put("name", value.getParameterName());
                //The "value" field depends on the parameter type
                if("bool".equals(value.getParameterType())){
                    // The two type checks are separate ifs, but since the type strings differ, at
                    // most one of them puts a value.
                    itemObject.put("value", value.isParameterValueBool());
                }
                if("numeric".equals(value.getParameterType())) {
                    itemObject.put("value", value.getParameterValueInt());
                }
                itemObject.put("type", value.getParameterType());
                // Whatever getParameterRange returns goes through convertJsonToMap: a JSONObject
                // becomes a nested map, while any type other than Boolean, Integer, Double or
                // String is stored as its toString text.
                itemObject.put("range", device.getParameterRange(value.getParameterName()));
                //Add this object to our main Json object
                writableArray.pushMap(convertJsonToMap(itemObject));
            }
        } catch (JSONException e) {
            Log.d("MyLog", "JSON: exception occurred while convert to string", e);
        }
        return  writableArray;
    }

    /**
     * Unlike the other builders, this one lets a JSONException reach the caller, so one failing
     * entry aborts the whole call and no partial array is returned.
     */
    public static WritableArray getJsonPairedDevices(
            List<ListDevices> list
    ) throws JSONException {
        WritableArray writableArray = new WritableNativeArray();

        for (ListDevices showDevice: list) {
            //Create a new object for each list item
            JSONObject itemObject = new JSONObject();
            //Add objects content to this object
            itemObject.put("name", showDevice.getBtDevice().getName());
            itemObject.put("address", showDevice.getBtDevice().getAddress());

            //Add this object to our main Json object
            writableArray.pushMap(
                convertJsonToMap(itemObject)
            );
        }

        return writableArray;
    } //getJsonPairedDevices

    /**
     * Copies each top-level key into a new WritableMap, recursing into nested JSONObjects. Only
     * Boolean, Integer, Double and String keep their type; anything else is stored with putString
     * of its toString text. For example, a Long 5 arrives as "5" and a JSONArray [1,2] arrives as
     * the string "[1,2]".
     */
    private static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // The key comes from keys(), so it is present. A JSONObject.NULL value is returned as
            // an object and falls to the last branch, where it becomes the string "null".
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if ( value instanceof  Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if ( value instanceof  Integer) {
                map.putInt(key, (Integer) value);
            } else if ( value instanceof  Double) {
                map.putDouble(key, (Double) value);
            } else if ( value instanceof  String)  {
                map.putString(key, (String) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Returns the configuration as a JSON string with one field per setting read from the shared
     * Device. Every key written here has a matching case in writeConfig. If any put throws, the
     * partial object is dropped and the empty initial string is returned.
     */
    public static String readConfig() {

        Device device = Device.getDeviceInstance();

        JSONObject jsonObject;
        String returnValue = "";

        try {
            jsonObject = new JSONObject();
            jsonObject.put(Protocol.DM_ENABLE_KEY, device.isDmEnable());
            jsonObject.put(Protocol.DM_START_TIME_KEY, device.getDmStartTime());
            jsonObject.put(Protocol.DM_INTERVAL_KEY, device.getDmInterval());
            jsonObject.put(Protocol.DM_DURATION_KEY, device.getDmDuration());
            jsonObject.put(Protocol.IM_ENABLE_KEY, device.isImEnable());
            jsonObject.put(Protocol.IM_START_TIME_KEY, device.getImStartTime());
            jsonObject.put(Protocol.IM_INTERVAL_KEY, device.getImInterval());
            jsonObject.put(Protocol.IM_DURATION_KEY, device.getImDuration());
            jsonObject.put(Protocol.LD_ENABLE_KEY, device.isLdEnable());
            jsonObject.put(Protocol.LD_START_TIME_KEY, device.getLdStartTime());
            jsonObject.put(Protocol.LD_INTERVAL_KEY, device.getLdInterval());
            jsonObject.put(Protocol.LD_ALARM_TH_KEY, device.getLdAlarmTh());
            jsonObject.put(Protocol.LD_PRIOR_SLEEP_TIME_KEY, device.getLdPriorSleepTime());
            jsonObject.put(Protocol.VOLUME_KEY, device.getVolume());
            jsonObject.put(Protocol.VIBRO_ENABLE_KEY, device.isVibroOn());
            jsonObject.put(Protocol.VIBRO_INTENSE_KEY, device.getVibroIntense());
            jsonObject.put(Protocol.LEDS_ENABLE_KEY, device.isLedsOn());
            jsonObject.put(Protocol.LEDS_INTENSE_KEY, device.getLedsIntense());
            jsonObject.put(Protocol.MIC_LEVEL_KEY, device.getMicLevel());
            jsonObject.put(Protocol.MIC_DELAY_KEY, device.getMicDelay());
            jsonObject.put(Protocol.TMZ_OFFSET_KEY, device.getTmzOffset());
            jsonObject.put(Protocol.ALARM_ENABLE_KEY, device.isAlarmSignalEnable());
            jsonObject.put(Protocol.RESTART_ENABLE_KEY, device.isRestartSignalEnable());
            jsonObject.put(Protocol.DEBUG_ENABLE_KEY, device.isDebugEnable());
            jsonObject.put(Protocol.COMPACT_LOG_FORMAT_KEY, device.isCompactLogFormat());
            jsonObject.put(Protocol.ED_SIGNAL_MODE_TH_KEY, device.getEdSignalModeTh());
            jsonObject.put(Protocol.ED_BPM_MODE_TH_KEY, device.getEdBpmModeTh());
            // toString produces compact JSON text without whitespace.
            returnValue = jsonObject.toString();
        } catch (JSONException e) {
            Log.d("MyLog", "JSON: exception occurred while convert to string", e);
        }

        return returnValue;
    } //readConfig(.)

    /**
     * Parses the text, then applies each recognised configuration key to Device through its
     * setter, visiting keys in the order getKeys lists them. It returns true once at least one
     * known key has been applied. Unknown keys are ignored, so {"foo":1} returns false and changes
     * nothing.
     */
    public static boolean writeConfig(String value) {

        boolean success = false;

        Device device = Device.getDeviceInstance();

        JSONObject jsonObject;
        List<String> keys ;
        try {
            // Malformed text, or a top level that is not an object such as "[1]", throws
            // JSONException here. The outer catch handles it, so nothing is applied and false is
            // returned.
            jsonObject = new JSONObject(value);

            ObjectMapper mapper = new ObjectMapper();

            /** getting all keys of the json string */
            try {
                // getKeys parses the same text again with Jackson and returns field names at every
                // depth, not only the top level. A nested name that matches a case is then looked
                // up on the top-level object, where a missing or wrongly typed value throws
                // JSONException.
                keys = getKeys(value, mapper);
            } catch (IOException e) {
                keys = null;
                e.printStackTrace();
                Log.d("MyLog", "JSON: error occurred while get json keys", e);
            }


            // keys is null only when Jackson failed to read the text; returning here leaves Device
            // untouched.
            if ( keys == null) {
                return false;
            }

            /** iterate for getting the values of all keys */
            for (String key : keys) {
                // A getInt or getBoolean that throws ends the whole loop through the outer catch,
                // and setters already called stay applied. For {"volume":5,"dm_enable":"x"},
                // volume is set and success becomes true, then dm_enable throws and is skipped
                // along with every later key, so true is returned.
                switch (key) {
                    case Protocol.DM_ENABLE_KEY:
                        device.setDmEnable( jsonObject.getBoolean( Protocol.DM_ENABLE_KEY) );
                        success = true;
                        break;
                    case Protocol.DM_START_TIME_KEY:
                        device.setDmStartTime( jsonObject.getInt( Protocol.DM_START_TIME_KEY) );
                        success = true;
                        break;
                    case Protocol.DM_INTERVAL_KEY:
                        device.setDmInterval( jsonObject.getInt( Protocol.DM_INTERVAL_KEY) );
                        success = true;
                        break;
                    case Protocol.DM_DURATION_KEY:
                        device.setDmDuration( jsonObject.getInt( Protocol.DM_DURATION_KEY) );
                        success = true;
                        break;
                    case Protocol.IM_ENABLE_KEY:
                        device.setImEnable(jsonObject.getBoolean(Protocol.IM_ENABLE_KEY));
                        success = true;
                        break;
                    case Protocol.IM_START_TIME_KEY:
                        device.setImStartTime(jsonObject.getInt(Protocol.IM_START_TIME_KEY));
                        success = true;
                        break;
                    case Protocol.IM_INTERVAL_KEY:
                        device.setImInterval(jsonObject.getInt(Protocol.IM_INTERVAL_KEY));
                        success = true;
                        break;
                    case Protocol.IM_DURATION_KEY:
                        device.setImDuration(jsonObject.getInt(Protocol.IM_DURATION_KEY));
                        success = true;
                        break;
                    case Protocol.LD_ENABLE_KEY:
                        device.setLdEnable(jsonObject.getBoolean(Protocol.LD_ENABLE_KEY));
                        success = true;
                        break;
                    case Protocol.LD_START_TIME_KEY:
                        device.setLdStartTime(jsonObject.getInt(Protocol.LD_START_TIME_KEY));
                        success = true;
                        break;
                    case Protocol.LD_INTERVAL_KEY:
                        device.setLdInterval(jsonObject.getInt(Protocol.LD_INTERVAL_KEY));
                        success = true;
                        break;
                    case Protocol.LD_ALARM_TH_KEY:
                        device.setLdAlarmTh(jsonObject.getInt(Protocol.LD_ALARM_TH_KEY));
                        success = true;
                        break;
                    case Protocol.LD_PRIOR_SLEEP_TIME_KEY:
                        device.setLdPriorSleepTime(jsonObject.getInt(Protocol.LD_PRIOR_SLEEP_TIME_KEY));
                        success = true;
                        break;
                    case Protocol.VOLUME_KEY:
                        device.setVolume(jsonObject.getInt(Protocol.VOLUME_KEY));
                        success = true;
                        break;
                    case Protocol.VIBRO_ENABLE_KEY:
                        device.setVibroOn(jsonObject.getBoolean(Protocol.VIBRO_ENABLE_KEY));
                        success = true;
                        break;
                    case Protocol.VIBRO_INTENSE_KEY:
                        device.setVibroIntense(jsonObject.getInt(Protocol.VIBRO_INTENSE_KEY));
                        success = true;
                        break;
                    case Protocol.LEDS_ENABLE_KEY :
                        device.setLedsOn(jsonObject.getBoolean(Protocol.LEDS_ENABLE_KEY));
                        success = true;
                        break;
                    case Protocol.LEDS_INTENSE_KEY :
                        device.setLedsIntense(jsonObject.getInt(Protocol.LEDS_INTENSE_KEY));
                        success = true;
                        break;
                    case Protocol.MIC_LEVEL_KEY:
                        device.setMicLevel(jsonObject.getInt(Protocol.MIC_LEVEL_KEY));
                        success = true;
                        break;
                    case Protocol.MIC_DELAY_KEY:
                        device.setMicDelay(jsonObject.getInt(Protocol.MIC_DELAY_KEY));
                        success = true;
                        break;
                    case Protocol.TMZ_OFFSET_KEY:
                        device.setTmzOffset(jsonObject.getInt(Protocol.TMZ_OFFSET_KEY));
                        success = true;
                        break;
                    case Protocol.ALARM_ENABLE_KEY:
                        device.setAlarmSignalEnable(jsonObject.getBoolean(Protocol.ALARM_ENABLE_KEY));
                        success = true;
                        break;
                    case Protocol.RESTART_ENABLE_KEY:
                        device.setRestartSignalEnable(jsonObject.getBoolean(Protocol.RESTART_ENABLE_KEY));
                        success = true;
                        break;
                    case Protocol.DEBUG_ENABLE_KEY:
                        device.setDebugEnable(jsonObject.getBoolean(Protocol.DEBUG_ENABLE_KEY));
                        success = true;
                        break;
                    case Protocol.COMPACT_LOG_FORMAT_KEY:
                        device.setCompactLogFormat(jsonObject.getBoolean(Protocol.COMPACT_LOG_FORMAT_KEY));
                        success = true;
                        break;
                    case Protocol.ED_SIGNAL_MODE_TH_KEY:
                        device.setEdSignalModeTh(jsonObject.getInt(Protocol.ED_SIGNAL_MODE_TH_KEY));
                        success = true;
                        break;
                    case Protocol.ED_BPM_MODE_TH_KEY:
                        device.setEdBpmModeTh(jsonObject.getInt(Protocol.ED_BPM_MODE_TH_KEY));
                        success = true;
                        break;
                } //switch (.)
            } //for (.)


        } catch (JSONException e) {
            Log.d("MyLog", "JSON: exception occurred while convert from string", e);
        }

        return success;
    } //writeConfig(.)

    /**
     * Same parse-and-dispatch steps as writeConfig, for the status fields: the battery charge read
     * as an int and the running flag read as a boolean. Returns true when at least one of the two
     * was applied.
     */
    public static boolean writeStatus(String value) {

        boolean success = false;

        Device device = Device.getDeviceInstance();

        JSONObject jsonObject;
        List<String> keys ;
        try {
            jsonObject = new JSONObject(value);

            ObjectMapper mapper = new ObjectMapper();

            /** getting all keys of the json string */
            try {
                keys = getKeys(value, mapper);
            } catch (IOException e) {
                keys = null;
                e.printStackTrace();
                Log.d("MyLog", "JSON: error occurred while get json keys", e);
            }

            if ( keys == null) {
                return false;
            }

            /** iterate for getting the values of all keys */
            for (String key : keys) {
                switch (key) {
                    case Protocol.BATTERY_SOC_KEY:
                        device.setBatterySocPercentage( jsonObject.getInt(Protocol.BATTERY_SOC_KEY) );
                        success = true;
                        break;

                    case Protocol.LUNA_RUN_KEY:
                        device.setLunaRun( jsonObject.getBoolean(Protocol.LUNA_RUN_KEY) );
                        success = true;
                        break;
                } //switch (.)
            } //for (.)


        } catch (JSONException e) {
            Log.d("MyLog", "JSON: exception occurred while convert from string", e);
        }

        return success;
    } //writeStatus(.)

    /**
     * Same steps as writeConfig for the hardware version string, the firmware version and the free
     * SD space as an int. The firmware value is cut down before it is stored.
     */
    public static boolean writeCommonProps(String value) {

        boolean success = false;

        Device device = Device.getDeviceInstance();

        JSONObject jsonObject;
        List<String> keys ;
        try {
            jsonObject = new JSONObject(value);

            ObjectMapper mapper = new ObjectMapper();

            /** getting all keys of the json string */
            try {
                keys = getKeys(value, mapper);
            } catch (IOException e) {
                keys = null;
                e.printStackTrace();
                Log.d("MyLog", "JSON: error occurred while get json keys", e);
            }

            if ( keys == null) {
                return false;
            }

            /** iterate for getting the values of all keys */
            for (String key : keys) {
                switch (key) {
                    case Protocol.VERSION_HW_KEY:
                        device.setHwVersion( jsonObject.getString(Protocol.VERSION_HW_KEY) );
                        success = true;
                        break;
                    // String.split drops trailing empty strings, so "abc-" keeps "abc" whole,
                    // while a leading dash in "-abc" gives an empty first part and stores "abc".
                    case Protocol.VERSION_FW_KEY:
                        /*
                        * Keeping the part of the firmware name after the first '-'
                        * */
                        String[] arrVersionFw = jsonObject.getString(Protocol.VERSION_FW_KEY)
                                .split("-");

                        // Only the part after the first '-' is kept, and a value with no '-' is kept
                        // whole. "a-b-c" yields "b", not "b-c".
                        device.setFwVersion( arrVersionFw[arrVersionFw.length > 1 ? 1 : 0] );
                        success = true;
                        break;

                    case Protocol.SD_FREE_SPACE_MB_KEY:
                        device.setSdCardFreeSpaceMb( jsonObject.getInt(Protocol.SD_FREE_SPACE_MB_KEY) );
                        success = true;
                        break;
                } //switch (.)
            } //for (.)


        } catch (JSONException e) {
            Log.d("MyLog", "JSON: exception occurred while convert from string", e);
        }

        return success;
    } //writeCommonProps(.)



    /**
     * Walks the whole Jackson tree token by token and records every FIELD_NAME, depth-first in
     * document order; {"a":1,"b":{"c":2}} yields [a, b, c]. Names inside objects nested in arrays
     * are collected too. The loop ends once nextToken runs past the last token and the parser
     * reports itself closed.
     */
    private static List<String> getKeys(String jsonString, ObjectMapper mapper)
            throws IOException{
        List<String> list = new ArrayList<>();
        // readTree builds the full tree first, so text that Jackson cannot parse throws
        // IOException before any name is collected.
        JsonParser parser = mapper.readTree(jsonString).traverse();
        while(!parser.isClosed()){
            if(parser.nextToken() == JsonToken.FIELD_NAME){
                list.add(parser.getCurrentName());
            }
        }
        return list;
    }//getKeys(.)

    /**
     * Linear search over the object's key names that returns true on the first exact,
     * case-sensitive match. A JSONException for one index is logged, and the search goes on with
     * the next name.
     */
    public static boolean isKeyExist(JSONObject jsonObject, String keyName) {

        boolean status = false;
        JSONArray jsonNamesArray = jsonObject.names();

        // names() is null for an empty object
        if (jsonNamesArray == null) {
            return status;
        }

        for (int i=0;i<jsonNamesArray.length();i++) {
            try {
                if (keyName.equals(jsonNamesArray.getString(i))){
                    status = true;
                    return status;
                }
            } catch (JSONException e) {
                Log.e("MyLog", "isKeyExist() - JSON: exception occurred", e);
            }
        }

        return status;
    } //isKeyExist(.)

}
