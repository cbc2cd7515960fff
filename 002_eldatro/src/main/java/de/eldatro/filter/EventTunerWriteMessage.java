/*
 * Takes the short message already in the record and cuts off the leading part that an
 * ExtendedLoggingEvent marks as irrelevant. It copies texts over 1000 characters into the long
 * message and otherwise clears it.
 */
package de.eldatro.filter;

import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerWriteMessage implements IEventTuner {

	private static final int LAENGE_STRING = 1000;

	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		// Meldungstext holen
		String renderedMessage = pe.get(IdTextEnum.MeldungKurz);
		renderedMessage = renderedMessage == null ? "" : renderedMessage;
		if (event instanceof ExtendedLoggingEvent) {
			ExtendedLoggingEvent rle = (ExtendedLoggingEvent) event;
			// Abschneiden, falls nötig
			if (rle.getNachrichtRelevantAbIndex() > 0) {
				if (renderedMessage.length() > rle.getNachrichtRelevantAbIndex()) {
					renderedMessage = renderedMessage.substring(rle.getNachrichtRelevantAbIndex());
				} else {
					renderedMessage = "";
				}
			}
		}

		pe.setMeldungKurz(renderedMessage);
		if (renderedMessage.length() > LAENGE_STRING) {
			pe.setMeldungLang(renderedMessage);
		} else {
			pe.setMeldungLang(null);
		}

		return pe;
	}
}
