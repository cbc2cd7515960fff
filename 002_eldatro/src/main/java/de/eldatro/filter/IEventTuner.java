/*
 * One step that reads a log4j event and updates the given record.
 */
package de.eldatro.filter;

import de.eldatro.bo.LogEventString;

import org.apache.log4j.spi.LoggingEvent;

public interface IEventTuner {

	LogEventString tune(LoggingEvent event, LogEventString pe);
}
