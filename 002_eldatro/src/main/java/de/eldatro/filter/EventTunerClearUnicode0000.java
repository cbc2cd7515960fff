package de.eldatro.filter;

import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class EventTunerClearUnicode0000 implements IEventTuner {
	private static final Logger log = Logger.getLogger(EventTunerClearUnicode0000.class);

	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		for (Map.Entry<IdTextEnum, String> entry : pe.getMap().entrySet()) {
			String value = entry.getValue();
			if (value != null && value.length() > 0) {
				if (value.indexOf("\u0000") >= 0) {
					log.info("Entferne \\u0000 aus String: " + value);
					entry.setValue(entry.getValue().replace('\u0000', ' '));
				}
			}
		}
		return pe;
	}
}
