/*
 * Resets an event timestamp to the current time when it lies more than KARENZ (3,600,000
 * milliseconds) ahead of the local clock; times up to that limit, and past times, are kept.
 */
package de.eldatro.tuner;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerSetFutureEventToNow implements IEventTuner {
	final static long KARENZ=60*60*1000;

	@Override
	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		return handle(pe);
	}

	@Override
	public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
		return handle(pe);
	}

	private LogEventString handle(LogEventString pe) {
		long datum = pe.getDatum();
		long now = System.currentTimeMillis();
		if (datum > now + KARENZ) { //Karenz von einer Stunde
			pe.setDatum(now);
		}
		return pe;
	}	
}
