/*
 * Sets the short message from the event's rendered text, dropping a leading "Clientmeldung. " and
 * the whitespace after it. Any value already in MeldungKurz is overwritten, and a null message is
 * stored as null.
 */
package de.eldatro.filter;

import de.eldatro.bo.LogEventString;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerRemoveNoiseFromText implements IEventTuner {

	private static final List<String> noise = Collections.unmodifiableList(Arrays.asList(
			"Clientmeldung. "
	));

	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		String errorText = event.getRenderedMessage();
		for (String elem : noise) {
			if (errorText != null && errorText.startsWith(elem)) {
				errorText = errorText.substring(elem.length()).trim();
			}
		}
		pe.setMeldungKurz(errorText);
		return pe;
	}
}
