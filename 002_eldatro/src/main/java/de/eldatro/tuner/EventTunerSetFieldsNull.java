/*
 * Normalises the session id, user and Modul fields: each value is trimmed, and placeholder values
 * are turned into null.
 */
package de.eldatro.tuner;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerSetFieldsNull implements IEventTuner {

	@Override
	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		return handle(pe);
	}

	@Override
	public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
		return handle(pe);
	}
	
	private LogEventString handle(LogEventString pe) {
	   	pe.setSessionId(fix(Arrays.asList("-", ""), pe.getSessionId()));
	   	pe.set(IdTextEnum.User, fix(Arrays.asList("-", "", "-1"),pe.get(IdTextEnum.User)));
	   	pe.set(IdTextEnum.Modul, fix(Arrays.asList("-", "", "-1"),pe.get(IdTextEnum.Modul)));
	   	return pe;
	}
	
    /**
     * Returns null for a null candidate or one whose trimmed form is in nullValues, and the
     * trimmed text otherwise. The lists differ, so "-1" clears User and Modul but stays as a
     * session id, while "  -  " becomes null for all three.
     */
    private String fix(List<String> nullValues,String candiate) {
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
        	result = candiate;
        }
        return result;
    }
}
