/*
 * Holds one device's settings and status readings as plain fields with getters and setters, plus a
 * minimum and maximum constant for most numeric settings. Four kinds of reflection helper work
 * with settings by name. getParameterRange formats a setting's limits as text, and
 * getDeviceParametersList reads the fields named in parametersScreenOrder from this object. The
 * invoke methods call a matching public setter or getter on the shared static deviceInstance
 * rather than on the object they are called on. That instance must therefore be set first, through
 * the constructor or a setDeviceInstance overload. Renaming a field, limit constant or accessor
 * changes what these name-based lookups find.
 */
package com.torlatix.luna2;

import android.content.Context;
import android.util.Log;

import com.torlatix.luna2.ListDeviceConfig.ListParameters;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Setters store values as given without checking them against the limit constants; the limits are
 * only reported as text by getParameterRange. parametersScreenOrder fixes which fields
 * getDeviceParametersList returns and in what order, and each entry must match a declared field
 * name exactly.
 */
public class Device {
    // Переменные с именами настроек устройства для хранения значений
    private final String[] parametersScreenOrder = {"dmEnable", "dmStartTime", "dmInterval", "dmDuration", //Режим записи данных
            "imEnable", "imStartTime", "imInterval", "imDuration", // Режим записи времени движения
            "ldEnable", "ldAlarmTh", "ldStartTime", "ldInterval", // Экстренное пробуждение
            "volume", "vibroOn", "vibroIntense", "ledsOn", "ledsIntense", // Громкость, Вибрация, Светодиоды
            "micLevel", "micDelay", // Детектор РЕМ и Чувствительность микрофона
            "tmzOffset",  // Настройка одномоментно на все
            "compactLogFormat", "alarmSignalEnable", "restartSignalEnable", "debugEnable", // Лог-файл устройства записи
            "edBpmModeTh",
    };

    public boolean isDmEnable() {
        return dmEnable;
    }

    public void setDmEnable(boolean dmEnable) {
        this.dmEnable = dmEnable;
    }

    public int getDmStartTime() {
        return dmStartTime;
    }

    public void setDmStartTime(int dmStartTime) {
        this.dmStartTime = dmStartTime;
    }

    public int getDmInterval() {
        return dmInterval;
    }

    public void setDmInterval(int dmInterval) {
        this.dmInterval = dmInterval;
    }

    public int getDmDuration() {
        return dmDuration;
    }

    public void setDmDuration(int dmDuration) {
        this.dmDuration = dmDuration;
    }

    public boolean isImEnable() {
        return imEnable;
    }

    public void setImEnable(boolean imEnable) {
        this.imEnable = imEnable;
    }

    public int getImStartTime() {
        return imStartTime;
    }

    public void setImStartTime(int imStartTime) {
        this.imStartTime = imStartTime;
    }

    public int getImInterval() {
        return imInterval;
    }

    public void setImInterval(int imInterval) {
        this.imInterval = imInterval;
    }

    public int getImDuration() {
        return imDuration;
    }

    public void setImDuration(int imDuration) {
        this.imDuration = imDuration;
    }

    public boolean isLdEnable() {
        return ldEnable;
    }

    public void setLdEnable(boolean ldEnable) {
        this.ldEnable = ldEnable;
    }

    public int getLdInterval() {
        return ldInterval;
    }

    public void setLdInterval(int ldInterval) {
        this.ldInterval = ldInterval;
    }

    /**
     * ldPriorSleepTime is not in parametersScreenOrder, so getDeviceParametersList never returns
     * it, though the invoke helpers and getParameterRange still reach it by name.
     */
    public int getLdPriorSleepTime() {
        return ldPriorSleepTime;
    }

    public void setLdPriorSleepTime(int ldPriorSleepTime) {
        this.ldPriorSleepTime = ldPriorSleepTime;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isVibroOn() {
        return vibroOn;
    }

    public void setVibroOn(boolean vibroOn) {
        this.vibroOn = vibroOn;
    }

    public int getVibroIntense() {
        return vibroIntense;
    }

    public void setVibroIntense(int vibroIntense) {
        this.vibroIntense = vibroIntense;
    }

    public boolean isLedsOn() {
        return ledsOn;
    }

    public void setLedsOn(boolean ledsOn) {
        this.ledsOn = ledsOn;
    }

    public int getLedsIntense() {
        return ledsIntense;
    }

    public void setLedsIntense(int ledsIntense) {
        this.ledsIntense = ledsIntense;
    }

    public int getMicLevel() {
        return micLevel;
    }

    public void setMicLevel(int micLevel) {
        this.micLevel = micLevel;
    }

    public int getMicDelay() {
        return micDelay;
    }

    public void setMicDelay(int micDelay) {
        this.micDelay = micDelay;
    }

    public int getTmzOffset() {
        return tmzOffset;
    }

    public void setTmzOffset(int tmzOffset) {
        this.tmzOffset = tmzOffset;
    }

    /**
     * Stores any int; nothing here keeps it within the 0..100 noted on the field.
     */
    public int getBatterySocPercentage() {
        return batterySocPercentage;
    }

    public void setBatterySocPercentage(int batterySocPercentage) {
        this.batterySocPercentage = batterySocPercentage;
    }

    /**
     * Accessor names, not the field name, decide what invokeIsMethod and invokeSetMethod match, so
     * "LunaRun" reaches this pair through the case-insensitive suffix test.
     */
    public boolean isLunaRun() {
        return LunaRun;
    }

    public void setLunaRun(boolean lunaRun) {
        LunaRun = lunaRun;
    }

    // Настройка "Режим записи данных"
    private boolean dmEnable;
    private int dmStartTime;
    private int dmInterval;
    private int dmDuration;

    // Настройка "Режим записи времени движения"
    private boolean imEnable;
    private int imStartTime;
    private int imInterval;
    private int imDuration;

    // Настройка "Экстренное пробуждение"
    private boolean ldEnable;
    private int ldInterval;
    private int ldPriorSleepTime;

    private int ldAlarmTh;
    private int ldStartTime;


    // Настройка "Громкость", "Вибрация" "Светодиоды"
    private int volume;
    private boolean vibroOn;
    private int vibroIntense;
    private boolean ledsOn;
    private int ledsIntense;

    // Настройка "Детектор РЕМ" (он же "Чувствительность микрофона" и он же "Micro level and delay")
    private int micLevel;
    private int micDelay;

    // Настройка одномоментно на все
    private int tmzOffset;

    private int batterySocPercentage; //0..100

    private boolean LunaRun;

    public boolean isAlarmSignalEnable() {
        return alarmSignalEnable;
    }

    public void setAlarmSignalEnable(boolean alarmSignalEnable) {
        this.alarmSignalEnable = alarmSignalEnable;
    }

    public boolean isRestartSignalEnable() {
        return restartSignalEnable;
    }

    public void setRestartSignalEnable(boolean restartSignalEnable) {
        this.restartSignalEnable = restartSignalEnable;
    }

    // Настройка "Лог RTOS"
    private boolean alarmSignalEnable;
    private boolean restartSignalEnable;

    // Общий экземпляр устройства, на котором вызываются методы через рефлексию
    private static Device deviceInstance;

    /**
     * Replaces the instance every invoke helper targets; after a null is set, invokeSetMethod lets
     * a NullPointerException escape, while invokeGetMethod and invokeIsMethod catch it and return
     * 0 or false.
     */
    public static void setDeviceInstance(Device deviceInstance) {
        Device.deviceInstance = deviceInstance;
    }

    public boolean isDebugEnable() {
        return debugEnable;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    private boolean debugEnable;

    /**
     * edSignalModeTh is absent from parametersScreenOrder, so it is reachable only through the
     * invoke helpers and getParameterRange.
     */
    public int getEdSignalModeTh() {
        return edSignalModeTh;
    }

    public boolean isCompactLogFormat() {
        return compactLogFormat;
    }

    public void setCompactLogFormat(boolean compactLogFormat) {
        this.compactLogFormat = compactLogFormat;
    }

    // Признак компактного формата лог-файла
    private boolean compactLogFormat;

    // Порог срабатывания детектора в сигнальном режиме, диапазон [2000...16000]
    public void setEdSignalModeTh(int edSignalModeTh) {
        // Stored without enforcing the range stated above.
        this.edSignalModeTh = edSignalModeTh;
    }

    private int edSignalModeTh;

    public int getEdBpmModeTh() {
        return edBpmModeTh;
    }

    public void setEdBpmModeTh(int edBpmModeTh) {
        this.edBpmModeTh = edBpmModeTh;
    }


    // Порог срабатывания детектора в режиме BPM, диапазон [500...2500]
    private int edBpmModeTh;
    public int getSdCardFreeSpaceMb() {
        return sdCardFreeSpaceMb;
    }

    public void setSdCardFreeSpaceMb(int sdCardFreeSpaceMb) {
        this.sdCardFreeSpaceMb = sdCardFreeSpaceMb;
    }

    public int getHeapSizeB() {
        return heapSizeB;
    }

    public void setHeapSizeB(int heapSizeB) {
        this.heapSizeB = heapSizeB;
    }

    public int getBatteryVoltageMv() {
        return batteryVoltageMv;
    }

    public void setBatteryVoltageMv(int batteryVoltageMv) {
        this.batteryVoltageMv = batteryVoltageMv;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    /**
     * Status readings start at 0 and the version strings start empty until a setter fills them;
     * none of them is listed in parametersScreenOrder.
     */
    private int sdCardFreeSpaceMb = 0;
    private int heapSizeB = 0;
    private int batteryVoltageMv = 0;
    private String hwVersion = "";
    private String fwVersion = "";

    public int getLdAlarmTh() {
        return ldAlarmTh;
    }

    public void setLdAlarmTh(int ldAlarmTh) {
        this.ldAlarmTh = ldAlarmTh;
    }

    public int getLdStartTime() {
        return ldStartTime;
    }

    public void setLdStartTime(int ldStartTime) {
        this.ldStartTime = ldStartTime;
    }


    // Настройка "Режим записи данных"
    private final int dmStartTimeMinLimit = 0;
    /**
     * getParameterRange finds a limit by a field name that contains the setting name and ends in
     * MinLimit or MaxLimit, so these constants must keep that naming form to be reported.
     */
    private final int dmStartTimeMaxLimit = 300;
    private final int dmIntervalMinLimit = 1;
    private final int dmIntervalMaxLimit = 120;
    private final int dmDurationMinLimit = 2;
    private final int dmDurationMaxLimit = 600;


    // Настройка "Режим записи времени движения"
    private final int imStartTimeMinLimit = 3;
    private final int imStartTimeMaxLimit = 600;
    private final int imIntervalMinLimit = 1;
    private final int imIntervalMaxLimit = 120;
    private final int imDurationMinLimit = 2;
    private final int imDurationMaxLimit = 600;

    // Настройка "Экстренное пробуждение"
    private final int ldPriorSleepTimeMinLimit = 0;
    /**
     * getParameterRange("ldPriorSleepTime") still finds this field, since its name contains that
     * text and ends in MaxLimit, giving "[0...720]".
     */
    private final int ldPriorSleepTimeTimeMaxLimit = 720;


    /**
     * ldAlarmTh and ldStartTime have limits, but ldInterval has none, so
     * getParameterRange("ldInterval") returns "[не определен]".
     */
    private final int ldAlarmThMinLimit = 1;
    private final int ldAlarmThMaxLimit = 99;
    private final int ldStartTimeMinLimit = 0;
    private final int ldStartTimeMaxLimit = 1440;


    // Настройка "Громкость", "Вибрация" "Светодиоды"
    private final int volumeMinLimit = 0;
    private final int volumeMaxLimit = 20;
    private final int ledsIntenseMinLimit = 0;
    private final int ledsIntenseMaxLimit = 100;

    private final int vibroIntenseMinLimit = 0;
    private final int vibroIntenseMaxLimit = 100;

    // Настройка "Чувствительность микрофона"
    private final int micLevelMinLimit = 100;
    private final int micLevelMaxLimit = 1200;
    private final int micDelayMinLimit = 0;
    private final int micDelayMaxLimit = 2000;

    /**
     * The negative minimum carries into the range text: "tmzOffset" yields "[-12...12]".
     */
    private final int tmzOffsetMinLimit = -12;
    private final int tmzOffsetMaxLimit = 12;

    private final int edSignalModeThMinLimit = 2000;
    private final int edSignalModeThMaxLimit = 16000;
    private final int edBpmModeThMinLimit = 500;
    private final int edBpmModeThMaxLimit = 2500;

    // Размер чанка файла
    private int fileChunkSize = 100;

    // Кол-во попыток передачи файла
    private int tryToTransferCounter = 5;

    private int currentChunkIn = 0;
    private int currentChunkOut = 0;

    // Обновление прошивки устройства
    private String fwFileName = "";
    private int fwCheckSum = 0;
    private int fwVersionNumber = 0;

    // Файл сигнализации
    private String alarmFileName = "";
    private int alarmCheckSum = 0;
    // Лог-файл
    private String logFileName = "";
    private int logFileCheckSum = 0;


    /**
     * Sets the shared static instance, not this object's state: every construction overwrites
     * deviceInstance for all callers, and new Device(null) clears it.
     */
    public Device(Device deviceInstance) {
        Device.deviceInstance = deviceInstance;

    }

    public static Device getDeviceInstance() {
        return deviceInstance;
    }

    /**
     * Also stores the Context statically; both stay until the next call replaces them.
     */
    public static void setDeviceInstance(Context context, Device deviceInstance) {
        Device.deviceInstance = deviceInstance;
        Device.context = context;
    }

    private static Context context;

    // Получение диапазона настройки параметра
    public String getParameterRange(String parameterName) {
        // Как только найдены оба предела, обрываем цикл
        boolean minLimitFound = false;
        // Scans every declared field of Device and keeps those whose name ends in "Limit" and
        // contains parameterName; for example, "micLevel" matches micLevelMinLimit and
        // micLevelMaxLimit and returns "[100...1200]". Matching is a plain substring test, so a
        // fragment such as "Interval" hits several settings. Which values win then depends on the
        // order of getDeclaredFields, which the JDK does not specify.
        boolean maxLimitFound = false;

        int minLimit = 0;
        int maxLimit = 0;

        // Values are read from this object, but the limit fields are final with constant
        // initializers, so any Device gives the same numbers.
        final Field[] customFields = Device.class.getDeclaredFields(); // Получаем массив полей класса Device
        Field field;

        // Идем в цикле по всем переменным класса Device
        outerloop:
        for (Field customField : customFields) {
            String customFieldName; // Переменная для хранения имени поля для сравнения
            customFieldName = customField.getName(); // Получаем имя переменной

            // Проверяем, что это вообще поле с лимитом
            if (customFieldName.endsWith("Limit") && customFieldName.contains(parameterName)) {
                //и далее анализируем его
                //Если конец переменной содержит MaxLimit, то
                if (customFieldName.endsWith("MaxLimit")) {
                    try {
                        field = Device.class.getDeclaredField(customFieldName);// Получаем поле по его имени
                        field.setAccessible(true);           // Разрешаем доступ к приватному полю
                        Object obj = field.get(this);        // Получаем значение поля
                        // The cast unboxes the Integer returned by Field.get; every field ending
                        // in Limit is an int, so it holds for all matches.
                        maxLimit = (int) obj;                // Преобразуем его из объекта в число
                        maxLimitFound = true;                // Отмечаем, что нашли максимальное значение
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //Если конец переменной содержит MinLimit, то
                if (customFieldName.endsWith("MinLimit")) {
                    try {
                        field = Device.class.getDeclaredField(customFieldName);// Получаем поле по его имени
                        field.setAccessible(true);           // Разрешаем доступ к приватному полю
                        Object obj = field.get(this);        // Получаем значение поля
                        minLimit = (int) obj;                // Преобразуем его из объекта в число
                        minLimitFound = true;                // Отмечаем, что нашли минимальное значение
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Stopping once both limits are found means a later matching field cannot overwrite
            // either value.
            if (minLimitFound && maxLimitFound) break outerloop; // Если оба пункта уже найдены, то выходим из цикла
        }
        // If either limit is missing, as for boolean settings such as dmEnable, the undefined
        // marker is returned instead of a partial range.
        if (minLimitFound && maxLimitFound) {
            return "[" + minLimit + "..." + maxLimit + "]";
        } else return "[не определен]";
    }

    public ArrayList<ListParameters> getDeviceParametersList() {
        // The capacity of 4 is only a starting size; the list grows to one entry per readable
        // field in parametersScreenOrder, in that order.
        ArrayList<ListParameters> deviceParametersList = new ArrayList<>(4);

        final Class<? extends Device> cls = this.getClass();
        Field f;

        for (String s : parametersScreenOrder)
            try {
                // Each name must be a field declared directly on the runtime class; a missing name
                // is logged by the outer catch and skipped, leaving the rest of the list intact.
                f = cls.getDeclaredField(s);
                // Booleans become "bool" entries that also carry the Field through
                // setParameterFullName, ints become "numeric" entries without it, and fields of
                // any other type are skipped.
                if (f.getType().equals(boolean.class)) {
                    ListParameters listParameters = new ListParameters();
                    listParameters.setParameterName(f.getName());
                    listParameters.setParameterType("bool");
                    listParameters.setParameterFullName(f);
                    try {
                        // Values come from this object, unlike the invoke helpers, which use
                        // deviceInstance.
                        listParameters.setParameterValueBool((Boolean) f.get(this));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    deviceParametersList.add(listParameters);
                } else if (f.getType().equals(int.class)) {
                    ListParameters listParameters = new ListParameters();
                    listParameters.setParameterName(f.getName());
                    listParameters.setParameterType("numeric");
                    try {
                        listParameters.setParameterValueInt((Integer) f.get(this));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    deviceParametersList.add(listParameters);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        return deviceParametersList;
    }


    public void invokeSetMethod(String methodName, int invokeValue) {
        // getMethods returns public methods, inherited ones included, in no specified order. When
        // several setters share a suffix, such as "StartTime" matching setDmStartTime,
        // setImStartTime and setLdStartTime, only whichever comes first is called.
        Method[] methodsOfDevice = this.getClass().getMethods();

        for (Method m : methodsOfDevice) {
            String methodNameFound = m.getName();
            // Both sides are uppercased, so "VOLUME" and "volume" both select setVolume.
            if (methodNameFound.toUpperCase().startsWith("set".toUpperCase()) && methodNameFound.toUpperCase().endsWith(methodName.toUpperCase())) {
                // The int is boxed to Integer, which Method.invoke unboxes for an int setter; a
                // boolean setter rejects it with IllegalArgumentException, which this catch does
                // not handle.
                Object[] parameter = {invokeValue};
                try {
                    // Targets the shared deviceInstance, not this; if it is null, Method.invoke
                    // throws NullPointerException, which escapes here.
                    m.invoke(getDeviceInstance(), parameter);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                // Breaking after the first match limits each request to one setter call.
                break;
            }
        }
    }

    public void invokeSetMethod(String methodName, boolean invokeValue) {
        // Logged before the lookup, so the line appears even when no setter matches.
        Log.d("Log-1", "invokeSetMethod - parameter: " + methodName + " is " + invokeValue);
        Method[] methods = this.getClass().getMethods();

        boolean methodNameFound;

        for (Method method : methods) {
            methodNameFound = method.getName().toUpperCase().startsWith("set".toUpperCase()) &&
                    method.getName().toUpperCase().endsWith(methodName.toUpperCase());
            if (methodNameFound) {
                // A boxed Boolean only fits a boolean setter; an int setter such as setVolume
                // makes Method.invoke throw IllegalArgumentException, which is not caught here.
                Object[] parameter = {invokeValue};
                try {
                    method.invoke(getDeviceInstance(), parameter);

                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public int invokeGetMethod(String methodName) {
        Method[] methodsOfDevice = this.getClass().getMethods();
        // Stays 0 when no getter matches or a caught exception occurs, so a caller cannot tell a
        // failure from a real zero.
        int result = 0;

        for (Method m : methodsOfDevice) {
            String methodNameFound = m.getName();
            if (methodNameFound.toUpperCase().startsWith("get".toUpperCase()) && methodNameFound.toUpperCase().endsWith(methodName.toUpperCase())) {
                try {
                    // The cast needs an Integer result; a matching String getter such as
                    // getHwVersion would raise ClassCastException, which is not in the catch list.
                    result = (int) m.invoke(getDeviceInstance());
                } catch (IllegalAccessException | NullPointerException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return result;
    }

    public boolean invokeIsMethod(String methodName) {
        Method[] methodsOfDevice = this.getClass().getMethods();
        // Defaults to false when nothing matches or the call fails; for example, "LunaRun" calls
        // isLunaRun, while an unknown name returns false.
        boolean result = false;

        for (Method m : methodsOfDevice) {
            String methodNameFound = m.getName();
            if (methodNameFound.toUpperCase().startsWith("is".toUpperCase()) && methodNameFound.toUpperCase().endsWith(methodName.toUpperCase())) {
                try {
                    result = (boolean) m.invoke(getDeviceInstance());
                } catch (IllegalAccessException | NullPointerException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return result;
    }

}
