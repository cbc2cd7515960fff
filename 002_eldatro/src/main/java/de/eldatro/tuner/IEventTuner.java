/*
 * One processing step: reads either kind of log event, updates the given LogEventString and
 * returns it.
 */
package de.eldatro.tuner;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;

import org.apache.log4j.spi.LoggingEvent;

public interface IEventTuner {

    LogEventString tune(LoggingEvent event, LogEventString pe);
    
    LogEventString tune(LemaLoggingEvent event, LogEventString pe);

}
