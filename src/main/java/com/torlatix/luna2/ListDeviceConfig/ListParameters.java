/*
 * Holds one device setting for display and editing: its name, the name shown on screen, a boolean
 * or integer value, and a type taken from the three constants below. Both value fields always
 * exist, and the type says which one a reader should use. A parameter may also carry a reflection
 * Field and another ListParameters linked to it.
 */
package com.torlatix.luna2.ListDeviceConfig;

import java.lang.reflect.Field;

public class ListParameters {
    public static final String NUMERIC_PARAMETER = "numeric";
    public static final String BOOL_PARAMETER = "bool";
    public static final String SPLITTER = "splitter";

    private String parameterName;
    private String parameterScreenName;
    private boolean parameterValueBool;
    private int parameterValueInt;
    /**
     * A new parameter counts as boolean until setParameterType changes it.
     */
    private String parameterType = BOOL_PARAMETER;
    private Field parameterFullName;
    private ListParameters parameter;

    @Override
    public String toString() {
        // Only the boolean value is printed, even for a numeric parameter.
        return "name: " + parameterName + " value: " + parameterValueBool;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isParameterValueBool() {
        return parameterValueBool;
    }

    public void setParameterValueBool(boolean parameterValueBool) {
        this.parameterValueBool = parameterValueBool;
    }

    public int getParameterValueInt() {
        return parameterValueInt;
    }

    public void setParameterValueInt(int parameterValueInt) {
        this.parameterValueInt = parameterValueInt;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public String getParameterScreenName() {
        return parameterScreenName;
    }

    public void setParameterScreenName(String parameterScreenName) {
        this.parameterScreenName = parameterScreenName;
    }

    public ListParameters getParameter() {
        return parameter;
    }

    /**
     * Stores another parameter object under this one, which getParameter returns as it was given.
     */
    public void setParameter(ListParameters addBlock) {
        this.parameter = addBlock;
    }

    public Field getParameterFullName() {
        return parameterFullName;
    }

    public void setParameterFullName(Field parameterFullName) {
        this.parameterFullName = parameterFullName;
    }
}
