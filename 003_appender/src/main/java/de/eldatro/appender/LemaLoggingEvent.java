/*
 * Serializable log record built from plain values rather than log4j objects. Besides message,
 * numeric level and class name, the constructor captures the creation time, the thread name, a
 * copy of the current MDC, and the method name and line number of the first caller outside
 * de.eldatro.appender. After construction, only the getters expose these values.
 */
package de.eldatro.appender;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.MDC;

/**
 * Schlankes Log-Event ohne log4j-Abhaengigkeit auf dem Server. Der MDC des erzeugenden Threads
 * wird beim Erzeugen kopiert.
 */
public class LemaLoggingEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String message;
    private final int level;
    private final String className;
    private final long datum;
    private final String threadName;
    /**
     * Values are kept as Objects, so each must itself be serializable, or serializing the event
     * fails with NotSerializableException.
     */
    private final HashMap<String, Object> mdcMap = new HashMap<String, Object>();
    private String methodName;
    private int lineNumber;
    private String exceptionKlasse;
    private String exceptionMessage;
    private String traceString;

    public LemaLoggingEvent(String message, int level, String className) {
        this.message = message;
        this.level = level;
        this.className = className;
        // Time and thread are taken at construction, so they describe the thread that created the
        // event, not the one that sends it.
        this.datum = System.currentTimeMillis();
        this.threadName = Thread.currentThread().getName();
        Hashtable<?, ?> context = MDC.getContext();
        // MDC.getContext can be null when no MDC value was ever set; the map then stays empty.
        if (context != null) {
            for (Object key : context.keySet()) {
                mdcMap.put(String.valueOf(key), context.get(key));
            }
        }
        // Aufrufer: erster Frame ausserhalb dieses Pakets
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            // Skipping this package's frames drops this constructor and any helper in the package
            // that builds the event. If no outer frame exists, methodName stays null and
            // lineNumber stays 0.
            if (!element.getClassName().startsWith("de.eldatro.appender.")) {
                methodName = element.getMethodName();
                lineNumber = element.getLineNumber();
                break;
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public long getDatum() {
        return datum;
    }

    /**
     * log4j-Level als Zahl, z.B. 40000 fuer ERROR.
     */
    public int getLevel() {
        return level;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getMessage() {
        return message;
    }

    public HashMap<String, Object> getMdcMap() {
        return mdcMap;
    }

    public String getExceptionKlasse() {
        return exceptionKlasse;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public String getTraceString() {
        return traceString;
    }
}
