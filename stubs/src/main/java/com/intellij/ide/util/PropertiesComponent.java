/*
 * Stand-in for the IntelliJ Platform: application-wide key and value properties.
 */
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values live in memory for the run; the IDE's XML storage is not rebuilt. */
public class PropertiesComponent {
    private final Map<String, String> myValues = new ConcurrentHashMap<>();

    public static PropertiesComponent getInstance() { return ApplicationManager.getApplication().getService(PropertiesComponent.class); }

    public boolean getBoolean(String name, boolean defaultValue) {
        String v = myValues.get(name);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int getInt(String name, int defaultValue) {
        try {
            String v = myValues.get(name);
            return v == null ? defaultValue : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Storing the default value removes the entry. */
    public void setValue(String name, int value, int defaultValue) {
        if (value == defaultValue) myValues.remove(name); else myValues.put(name, String.valueOf(value));
    }

    public void setValue(String name, boolean value) {
        myValues.put(name, String.valueOf(value));
    }
}
