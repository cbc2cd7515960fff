/*
 * Splits the first line of the event's throwable text into exception class and message and writes
 * both to the record. When there is no throwable text, it writes null for both, replacing earlier
 * values.
 */
package de.eldatro.filter;

import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerWriteExceptionKlasseMessage implements IEventTuner {

	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		ExceptionToString exception = event.getThrowableStrRep() != null
				&& event.getThrowableStrRep().length > 0 ? new ExceptionToString(event.getThrowableStrRep()[0])
				: new ExceptionToString(null);

		pe.set(IdTextEnum.ExceptionKlasse, exception.getKlasse());
		pe.set(IdTextEnum.ExceptionMeldung, exception.getMessage());

		return pe;
	}

	private static class ExceptionToString {
		private final String exceptionKlasse;
		private final String exceptionMessage;

		public ExceptionToString(String text) {
			if (text != null) {
				// The split is at the first ": ". "java.io.IOException: disk full" gives class
				// java.io.IOException and message "disk full". A line without ": ", or starting
				// with it, is all class, and nothing after it gives a null message.
				int indexOf = text.indexOf(": ");
				if (indexOf > 0) {
					exceptionKlasse = text.substring(0, indexOf);
					exceptionMessage = (indexOf + 2 < text.length()) ? text.substring(indexOf + 2) : null;
				} else {
					exceptionKlasse = text;
					exceptionMessage = null;
				}
			} else {
				exceptionKlasse = null;
				exceptionMessage = null;
			}
		}

		public String getKlasse() {
			return exceptionKlasse;
		}

		public String getMessage() {
			return exceptionMessage;
		}
	}
}
