/*
 * Builds logging events through two static methods. Both pass the class name of LemaLoggingEvent
 * as the event's origin, and the extended variant also gets the Log4j category kept under that
 * same class.
 */
package de.eldatro.appender;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Diese Factory stellt LoggingEvents zur Verfügung.
 */
public class LoggingEventFactory {

    private static final Category LOG = Logger.getInstance(LemaLoggingEvent.class);
    private static final String NAME = LemaLoggingEvent.class.getName();

    /**
     * The level is a plain int here, while the other method takes a Log4j Level.
     */
    public static LemaLoggingEvent createLemaLoggingEvent(int level, String message) {
        return new LemaLoggingEvent(message, level, NAME);
    }

    public static ExtendedLoggingEvent createExtendedLoggingEvent(Level level, String message, Throwable t) {
        return new ExtendedLoggingEvent(NAME, LOG, level, message, t);
    }
    
}
