/*
 * Copies context fields, source line, method and thread name from the log4j event into the record.
 * An ExtendedLoggingEvent supplies module, user, subcomponent, classification and session
 * directly. Any other event is read from its MDC, whose keys are the ExtendedLoggingEventEnum
 * constant names, and this path also fills server and client id.
 */
package de.eldatro.filter;

import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.ExtendedLoggingEventEnum;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import java.util.regex.Pattern;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerWriteExtendedLoggingEvent implements IEventTuner {

	private static final Pattern LINE_MATCHER = Pattern.compile("\\d+");

	public LogEventString tune(LoggingEvent event, LogEventString pe) {

		// Here each of the five fields is set even when the getter returns null, overwriting
		// earlier values. The MDC branch leaves a field untouched when its key is missing or
		// empty.
		if (event instanceof ExtendedLoggingEvent) {
			ExtendedLoggingEvent rle = (ExtendedLoggingEvent) event;
			pe.set(IdTextEnum.Modul, rle.getModul());
			pe.set(IdTextEnum.User, rle.getUser());
			pe.set(IdTextEnum.SubKomponente, rle.getSubkomponente());
			pe.set(IdTextEnum.Klassifizierung, rle.getKlassifizierung());
			pe.set(IdTextEnum.SessionId, rle.getSessionId());
		} else {
			setIfNotNull(pe, IdTextEnum.Modul, getMDCAsString(event, ExtendedLoggingEventEnum.modul));
			setIfNotNull(pe, IdTextEnum.User, getMDCAsString(event, ExtendedLoggingEventEnum.user));
			setIfNotNull(pe, IdTextEnum.SubKomponente, getMDCAsString(event, ExtendedLoggingEventEnum.subkomp));
			setIfNotNull(pe, IdTextEnum.Klassifizierung, getMDCAsString(event, ExtendedLoggingEventEnum.type));
			setIfNotNull(pe, IdTextEnum.SessionId, getMDCAsString(event, ExtendedLoggingEventEnum.session));
			setIfNotNull(pe, IdTextEnum.ServerId, getMDCAsString(event, ExtendedLoggingEventEnum.serverId));
			setIfNotNull(pe, IdTextEnum.ClientId, getMDCAsString(event, ExtendedLoggingEventEnum.clientId));
		}

		// log4j reports "?" for an unknown line number; only an all-digit value is parsed,
		// otherwise the line stays unset.
		String line = event.getLocationInformation().getLineNumber();
		if (line != null) {
			line = line.trim();
			if (LINE_MATCHER.matcher(line).matches()) {
				pe.setLine(Integer.parseInt(line));
			}
		}

		String method = event.getLocationInformation().getMethodName();
		// The "?" placeholder for an unknown method is skipped as well, and thread name is written
		// unconditionally.
		if (!"?".equals(method) && method != null) {
			pe.set(IdTextEnum.MethodName, method.trim());
		}
		pe.set(IdTextEnum.ThreadName, event.getThreadName());

		return pe;
	}

	public static void setIfNotNull(LogEventString pe, IdTextEnum e, String text) {
		if (text != null) {
			pe.set(e, text);
		}
	}

	/**
	 * @return the MDC value as string, or null if it is missing or empty
	 */
	public static String getMDCAsString(LoggingEvent event, ExtendedLoggingEventEnum e) {
		Object mdc = event.getMDC(e.name());
		if (mdc != null) {
			// Non-string MDC values are turned into text with toString.
			String value = mdc instanceof String ? (String) mdc : mdc.toString();
			return value != null && value.length() > 0 ? value : null;
		}
		return null;
	}
}
