/*
 * Holds the constants of the message protocol with the device: payload and retry limits, queue and
 * task array sizes, and the string keys and values that make up JSON messages. JsonUtil uses the
 * configuration keys to build and read the configuration JSON, and the status and property keys to
 * read device replies. Changing a string here therefore changes what the app sends and which
 * incoming fields it recognises.
 */
package com.torlatix.luna2;

@SuppressWarnings({"WeakerAccess", "unused", "JavadocReference"})
public class Protocol {

    public static final int MAX_SIZE_PAYLOAD = 340;                // !!! max size of message payload

    // Constants
    public static final int PREHEADER_SIZE = 2;            // data length + crc  for each chunk
    // Works together with RESPONSE_WAIT_TIMEOUT: if every repeat waits the full 2 seconds, the 3
    // repeats add up to 6 seconds of waiting.
    public static final int REPEAT_REQUEST_COUNTER = 3;    // number of repeat request if receive not done
    public static final int RESPONSE_WAIT_TIMEOUT = 2;     // in seconds

    // Queues and arrays sizes definitions
    public static final int RECV_MESSAGE_QUEUE_SIZE = 5;
    // The receive and send message queues are the same size, 5 entries each.
    public static final int SEND_MESSAGE_QUEUE_SIZE = 5;

    // Each transfer direction has its own task queue of 5 entries. The processing array of the
    // task controller holds 10 entries, and the one of the message controller holds 5.
    public static final int COMM_TASK_CONTROLLER_FROM_DEVICE_TASK_QUEUE_SIZE = 5;     // From Device
    public static final int COMM_TASK_CONTROLLER_TO_DEVICE_TASK_QUEUE_SIZE = 5;       // To Device
    public static final int COMM_TASK_CONTROLLER_PROCESSING_TASK_ARRAY_SIZE = 10;
    public static final int MESSAGE_CONTROLLER_PROCESSING_TASK_ARRAY_SIZE = 5;

    // Keys and values for communication tools
    public static final String REPEAT_MESSAGE_VALUE = "repeat";
    public static final String SET_FIRMWARE_VALUE = "set_fw";
    public static final String ERROR = "error";
    public static final String FILE = "file";
    public static final String RESULT_FAIL = "fail";
    // Request messages carry type 0 and replies carry type 1, both under MESSAGE_TYPE_KEY, "type".
    public static final int MESSAGE_TYPE_REQUEST_VALUE = 0;
    public static final String MESSAGE_TYPE_KEY = "type";                   // Message type  (short)
    public static final int MESSAGE_TYPE_REPLY_VALUE = 1;

    // The task result under "res_ok" is 1 when the task is done and 0 when it is not.
    public static final String COMM_TASK_RESULT_OK_KEY = "res_ok";          // Comm Task result: ok
    public static final int COMM_TASK_RESULT_OK_VALUE   = 1;
    public static final int COMM_TASK_RESULT_NOT_DONE_VALUE = 0;

    public static final String COMM_TASK_NUM_KEY = "ctn";                   // Comm Task Number  (byte)
    // 256 lies outside 0 to 255, so as a marker it cannot equal any task number that fits in the
    // byte described for "ctn".
    public static final int COMM_TASK_NO_RESULT_VALUE = 256;
    public static final String REQUEST_ERROR_CODE_KEY = "ec";               // Request Error Code  (short)
    public static final int COMM_TASK_NO_ERROR_CODE_VALUE = 256;            // ! if error code no 0 - it is error code
    public static final String MESSAGES_TOTAL_KEY = "mt";                   // Reply messages total (short)
    public static final String MESSAGE_CURRENT_KEY = "mc";                  // Reply messages current (short)
    public static final String LICENSE_KEY = "key";                         // License key

    public static final String DATA_LEN_KEY = "ld";                          // Data length  (short)
    public static final String DATA_CHECK_SUM_KEY = "csd";                   // Data check_sum  (short)
    // The indented constants below are grouped under CMD_KEY by layout. The group also holds
    // TMZ_OFFSET_KEY, which JsonUtil reads and writes as an integer configuration field, not as a
    // command value.
    public static final String CMD_KEY = "cmd";
        public static final String GET_DEVICE_NUMBER_VALUE = "get_device_number";
        public static final String GET_CONFIG_VALUE = "get_config";
        public static final String SET_CONFIG_VALUE = "set_config";
        public static final String GET_STATUS_VALUE = "get_status";
        public static final String GET_COMMON_PROPERTIES_VALUE = "get_com_props";
        public static final String TMZ_OFFSET_KEY = "tmz_offset";           // time zone offset in seconds
        public static final String SET_TIME_VALUE = "set_time";
        public static final String START_LUNA_VALUE = "start_luna";
        public static final String STOP_LUNA_VALUE = "stop_luna";
        public static final String POWER_OFF_VALUE = "power_off";
        public static final String LEDS_ON_VALUE = "leds_on";
        public static final String SET_LEDS_INTENSE_VALUE = "set_leds_intense";
        public static final String LEDS_OFF_VALUE = "leds_off";
        public static final String VIBRO_ON_VALUE = "vibro_on";
        public static final String SET_VIBRO_INTENSE_VALUE = "set_vibro_intense";
        public static final String VIBRO_OFF_VALUE = "vibro_off";
        public static final String GET_LOG_NAMES_VALUE = "get_log_names";
        public static final String GET_LOG_VALUE = "get_log";
        public static final String CMD_GET_DIR_CONTENT_VALUE = "get_dir_content";
        public static final String CMD_GET_FILE_CONTENT_VALUE = "get_file_content";
        public static final String CMD_GET_FILE_CS_VALUE = "get_file_cs";
        public static final String CMD_GET_FILE_SIZE_VALUE = "get_file_size";
        public static final String CMD_DELETE_FILE_VALUE = "delete_file";
        public static final String CMD_DELETE_DIR_VALUE = "delete_dir";
        public static final String DELETE_ALL_LOGS_VALUE = "delete_all_logs";
        public static final String DELETE_LOG_VALUE = "delete_log";
        public static final String UPDATE_FIRMWARE_VALUE = "update_fw";
        public static final String SET_VOLUME_VALUE = "set_volume";
        public static final String SET_MIC_DELAY_VALUE = "set_mic_delay";
        public static final String SET_MIC_LEVEL_VALUE = "set_mic_level";
        public static final String SET_LICENSE_KEY_VALUE = "set_license_key";

    // Keys for command arguments and for chunked file transfer: chunk size, chunk index and chunk
    // checksum, plus file size and file name.
    public static final String CMD_ARGUMENT_KEY = "arg";
    public static final String CHUNK_SIZE = "chunk_size";
    public static final String CHUNK_NUMBER = "chunk_number";
    public static final String CHUNK_CHECK_SUM = "chunk_checksum";
    public static final String FILE_SIZE_KEY = "file_size";
    public static final String FILE_NAME_KEY = "file_name";
    public static final String DEVICE_NUMBER_KEY = "device_number";
    public static final String CONFIG = "config";
    // Status reply fields are read by writeStatus, with "soc" as an int and "luna_run" as a
    // boolean. Common property fields are read by writeCommonProps, with "version_hw" and
    // "version_fw" as strings and "free_space" as an int.
    public static final String BATTERY_SOC_KEY = "soc";
    public static final String LUNA_RUN_KEY = "luna_run";
    public static final String VERSION_HW_KEY = "version_hw";
    public static final String VERSION_FW_KEY = "version_fw";
    public static final String SD_FREE_SPACE_MB_KEY = "free_space";
    public static final String HEAP_SIZE_B_KEY = "heap_size";

    // Distinct strings that identify which screen a callback belongs to.
    public static final String CB_OWNER_MAIN_ACTIVITY = "main_act";
    public static final String CB_OWNER_DEBUG_ACTIVITY = "debug_act";
    public static final String CB_OWNER_DEVICE_CONFIG_ACTIVITY = "config_act";
    public static final String CURRENT_CHUNK_NUMBER = "current_chunk_number";
    // Error and result strings used in file transfer replies.
    public static final String ERROR_FILE_NOT_FOUND = "file_not_found";
    public static final String ERROR_CHECK_SUM_IS_NOT_VALID = "checksum_is_not_valid";
    public static final String ALL_FILE_CHECK_SUM_VALUE = "fc";
    public static final String RESULT_SUCCESSFUL = "success";
    // Keys of the configuration object. readConfig writes all of them except PREALARM_ENABLE_KEY,
    // and writeConfig accepts the same set. Because writeConfig uses them as switch case labels,
    // each must stay a compile-time constant String with a distinct value; two equal values would
    // make a duplicate case label and fail to compile.
    public static final String COMPACT_LOG_FORMAT_KEY = "compact_log";
    public static final String DEBUG_ENABLE_KEY = "debug_enable";
    public static final String DM_ENABLE_KEY = "dm_enable";
    public static final String DM_START_TIME_KEY = "dm_start_time";
    public static final String DM_INTERVAL_KEY = "dm_interval";
    public static final String DM_DURATION_KEY = "dm_duration";
    public static final String IM_ENABLE_KEY = "im_enable";
    public static final String IM_START_TIME_KEY = "im_start_time";
    public static final String IM_INTERVAL_KEY = "im_interval";
    public static final String IM_DURATION_KEY = "im_duration";
    public static final String LD_ENABLE_KEY = "ld_enable";
    public static final String LD_START_TIME_KEY = "ld_start_time";
    public static final String LD_INTERVAL_KEY = "ld_interval";
    public static final String LD_ALARM_TH_KEY = "ld_th";
    public static final String LD_PRIOR_SLEEP_TIME_KEY = "ld_pst";
    public static final String VOLUME_KEY = "volume";
    public static final String MIC_DELAY_KEY = "mic_delay";
    public static final String MIC_LEVEL_KEY = "mic_level";
    public static final String VIBRO_ENABLE_KEY = "vibro_enable";
    public static final String VIBRO_INTENSE_KEY = "vibro_intense";
    public static final String LEDS_ENABLE_KEY = "leds_enable";
    public static final String LEDS_INTENSE_KEY = "leds_intense";
    public static final String ALARM_ENABLE_KEY = "alarm_enable";
    public static final String RESTART_ENABLE_KEY = "restart_enable";
    public static final String PREALARM_ENABLE_KEY = "prealarm_enable";
    public static final String ED_SIGNAL_MODE_TH_KEY = "ed_sm_th";
    public static final String ED_BPM_MODE_TH_KEY = "ed_bpmm_th";
    public static final String DATA = "data";
    public static final String VOLTAGE_KEY = "voltage";
}
