/*
 * Serializable snapshot of the JVM that creates it: every system property as a string pair, the
 * current time and the maximum heap size. All values are fixed when the object is constructed.
 */
package de.eldatro.appender;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Angaben zur JVM des Clients: System-Properties, Uhrzeit und Speicher.
 */
public class ExtraInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> props = new HashMap<String, String>();
    private final long currentTimeMillis;
    private final long maxMemory;

    public ExtraInfo() {
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            // String.valueOf keeps the map to plain strings, so a non-string property value is
            // stored as its text.
            props.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        currentTimeMillis = System.currentTimeMillis();
        // Runtime.maxMemory is in bytes and refers to the JVM that constructed this object.
        maxMemory = Runtime.getRuntime().maxMemory();
    }

    public HashMap<String, String> getProps() {
        return props;
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    public long getMaxMemory() {
        return maxMemory;
    }
}
