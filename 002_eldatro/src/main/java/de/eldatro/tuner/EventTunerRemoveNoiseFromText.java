/*
 * Overwrites MeldungKurz with the event's raw message, dropping known noise prefixes. The log4j
 * overload uses the rendered message and the other uses getMessage; both meet in handle.
 */
package de.eldatro.tuner;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerRemoveNoiseFromText implements IEventTuner {

	private static final List<String> noise = Collections.unmodifiableList(Arrays.asList(
		"Clientmeldung. "
	));
	@Override
	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		return handle(pe, event.getRenderedMessage());
	}

	@Override
	public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
		return handle(pe, event.getMessage());
	}

	/**
	 * Prefixes are checked in list order, and each strip is followed by a trim; a null message is
	 * stored as null.
	 */
	private LogEventString handle(LogEventString pe, String errorText) {
		for (String elem : noise) {
			if (errorText != null && errorText.startsWith(elem)) {
				errorText = errorText.substring(elem.length()).trim();
			}
		}
		pe.setMeldungKurz(errorText);
		return pe;
	}




}
