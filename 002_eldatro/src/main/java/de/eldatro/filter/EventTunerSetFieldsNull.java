/*
 * Turns placeholder values into null for session id, user and module, and trims the values it
 * keeps.
 */
package de.eldatro.filter;

import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerSetFieldsNull implements IEventTuner {

	public LogEventString tune(LoggingEvent event, LogEventString pe) {

		pe.setSessionId(fix(Arrays.asList("-", ""), pe.getSessionId()));
		pe.set(IdTextEnum.User, fix(Arrays.asList("-", "", "-1"), pe.get(IdTextEnum.User)));
		pe.set(IdTextEnum.Modul, fix(Arrays.asList("-", "", "-1"), pe.get(IdTextEnum.Modul)));

		return pe;
	}

	/**
	 * The candidate is trimmed before comparing, so " - " becomes null and " ab " becomes "ab".
	 * Session id keeps "-1" as a real value.
	 */
	private String fix(List<String> nullValues, String candiate) {
		String result = "";

		if (candiate == null) {
			result = null;
		} else {
			candiate = candiate.trim();
			for (String string : nullValues) {
				if (candiate.equals(string)) {
					return null;
				}
			}

			// Nicht gefunden: gut!
			result = candiate;
		}
		return result;
	}
}
