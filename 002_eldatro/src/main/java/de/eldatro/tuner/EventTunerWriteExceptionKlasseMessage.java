/*
 * Writes the exception class name and message into the LogEventString. For a log4j event the first
 * throwable line is split by ExceptionToString, and with no throwable both fields are set to null.
 * A LemaLoggingEvent already carries both values.
 */
package de.eldatro.tuner;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerWriteExceptionKlasseMessage implements IEventTuner {

	@Override
	public LogEventString tune(LoggingEvent event, LogEventString pe) {

		ExceptionToString exception;
		if (event.getThrowableStrRep() != null && event.getThrowableStrRep().length>0) {
			exception = new ExceptionToString(event.getThrowableStrRep()[0]);
		} else {
			exception = new ExceptionToString(null);
		}
		pe.set(IdTextEnum.ExceptionKlasse, exception.getKlasse());
		pe.set(IdTextEnum.ExceptionMeldung, exception.getMessage());

		return pe;
	}

	@Override
	public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
		pe.set(IdTextEnum.ExceptionKlasse, event.getExceptionKlasse());
		pe.set(IdTextEnum.ExceptionMeldung, event.getExceptionMessage());
		return pe;
	}
	
	
	private static class ExceptionToString {

		private final String exceptionKlasse;
		private final String exceptionMessage;

		/**
		 * Splits at the first ": ", e.g. "java.io.IOException: disk full" gives class
		 * "java.io.IOException" and message "disk full". Nothing after the separator yields a null
		 * message. Text without the separator, or starting with it, is kept whole as the class.
		 */
		public ExceptionToString(String text) {
			if (text != null) {
				int indexOf = text.indexOf(": ");
				if (indexOf > 0) {
					exceptionKlasse = text.substring(0, indexOf);
					exceptionMessage = indexOf + 2 < text.length() ? text.substring(indexOf + 2) : null;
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
