/*
 * Takes the short message already in the LogEventString and, when an ExtendedLoggingEvent says
 * where the relevant text begins, cuts off the part before it. Messages over LAENGE_STRING
 * characters are also copied to MeldungLang; shorter ones clear it.
 */
package de.eldatro.tuner;

import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import java.io.Serializable;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerWriteMessage implements IEventTuner {
	private static final int LAENGE_STRING = 1000;
	
	@Override
	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		return handle(event, pe);
	}

	private LogEventString handle(Serializable event, LogEventString pe) {
		String renderedMessage = pe.get(IdTextEnum.MeldungKurz);
		renderedMessage = renderedMessage == null ? "" : renderedMessage;
		
		if (event instanceof ExtendedLoggingEvent) {
			ExtendedLoggingEvent rle = (ExtendedLoggingEvent) event;
			// With index 5, "ABCDEFG" becomes "FG", while a message of five or fewer characters
			// becomes empty. An index of zero or less keeps the whole message.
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

	@Override
	public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
		return handle(event, pe);
	}
	
}
