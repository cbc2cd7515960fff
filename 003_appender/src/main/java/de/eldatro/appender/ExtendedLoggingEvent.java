/*
 * log4j LoggingEvent that copies six MDC values into final fields while it is constructed. The
 * values are modul, user, subkomponente, klassifizierung, session id and a message offset. Later
 * MDC changes on the thread therefore do not affect the event, and the getters return the captured
 * values.
 */
package de.eldatro.appender;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * LoggingEvent mit den Feldern aus dem MDC (Schluessel: {@link ExtendedLoggingEventEnum}), beim
 * Erzeugen gelesen.
 */
public class ExtendedLoggingEvent extends LoggingEvent {
    private static final long serialVersionUID = 1L;

    private final String modul;
    private final String user;
    private final String subkomponente;
    private final String klassifizierung;
    private final String sessionId;
    private final int nachrichtRelevantAbIndex;

    public ExtendedLoggingEvent(String fqnOfCategoryClass, Category logger, Priority level, Object message, Throwable throwable) {
        super(fqnOfCategoryClass, logger, level, message, throwable);
        // These reads must follow super, because getMDC works on the initialized event and reads
        // the constructing thread's MDC.
        modul = mdc(ExtendedLoggingEventEnum.modul);
        user = mdc(ExtendedLoggingEventEnum.user);
        subkomponente = mdc(ExtendedLoggingEventEnum.subkomp);
        klassifizierung = mdc(ExtendedLoggingEventEnum.type);
        sessionId = mdc(ExtendedLoggingEventEnum.session);
        String offset = mdc(ExtendedLoggingEventEnum.msgOffset);
        // The offset is parsed after trimming, e.g. " 12 " gives 12; a missing key gives 0, and
        // non-numeric text throws NumberFormatException.
        nachrichtRelevantAbIndex = offset != null ? Integer.parseInt(offset.trim()) : 0;
    }

    private String mdc(ExtendedLoggingEventEnum key) {
        Object value = getMDC(key.name());
        // Missing keys stay null; other values are turned into strings via toString.
        return value != null ? value.toString() : null;
    }

    public String getModul() {
        return modul;
    }

    public String getUser() {
        return user;
    }

    public String getSubkomponente() {
        return subkomponente;
    }

    public String getKlassifizierung() {
        return klassifizierung;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getNachrichtRelevantAbIndex() {
        return nachrichtRelevantAbIndex;
    }
}
