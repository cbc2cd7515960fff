/*
 * Passes every IdTextEnum field of the record through StringUtil.ensureLength with that field's
 * getLength value, then trims any non-null result, so a stored value can end up shorter than the
 * limit.
 */
package de.eldatro.filter;

import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.util.StringUtil;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerEnsureLengthAndTrim implements IEventTuner {

	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		for (IdTextEnum e : IdTextEnum.values()) {
			pe.set(e, fix(pe.get(e), e.getLength()));
		}
		return pe;
	}

	private String fix(String text, int length) {
		String back = StringUtil.ensureLength(text, length);
		if (back != null) {
			back = back.trim();
		}
		return back;
	}

}
