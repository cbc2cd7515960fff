/*
 * Captures a Throwable's class name, message and full printed stack trace as plain strings when
 * constructed, so the failure can be serialized without the exception object or its classes. The
 * fields are final and read only through the getters.
 */
package de.eldatro.transfer;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Serialisierbare Kopie eines Throwables: Klassenname, Meldung und Stacktrace als Text.
 */
public class SerializableThrowable implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String klasse;
    private final String message;
    private final String stackTrace;

    public SerializableThrowable(Throwable throwable) {
        this.klasse = throwable.getClass().getName();
        // The message is copied unchanged and can be null when the throwable has none.
        this.message = throwable.getMessage();
        // Stacktrace samt Ursachen als Text
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        this.stackTrace = writer.toString();
    }

    public String getKlasse() {
        return klasse;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
