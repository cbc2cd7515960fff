/*
 * Runs every IdTextEnum field through StringUtil.ensureLength with that field's own length limit,
 * then trims a non-null result. Trimming comes after the cut, so a value can end up shorter than
 * its limit.
 */
package de.eldatro.tuner;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.util.StringUtil;

import org.apache.log4j.spi.LoggingEvent;

// Zu lange Strings abschneiden
public class EventTunerEnsureLengthAndTrim implements IEventTuner {

	@Override
	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		return handle(pe);
	}

	@Override
	public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
		return handle(pe);
	}

	private LogEventString handle(LogEventString pe) {
		for (IdTextEnum e : IdTextEnum.values()) {
			pe.set(e, fix(pe.get(e), e.getLength()));
		}
		return pe;
	}

	private String fix(String candiate, int length) {
		String back = StringUtil.ensureLength(candiate, length);
		if (back != null) {
			back = back.trim();
		}
		return back;
	}
}
