package de.eldatro.tuner;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class EventTunerClearUnicode0000 implements IEventTuner {
	private static final Logger log = Logger.getLogger(EventTunerClearUnicode0000.class);
	@Override
	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		return handle(pe);
	}

	@Override
	public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
		return handle(pe);
	}

	private LogEventString handle(LogEventString pe) {
		Set<Entry<IdTextEnum, String>> entrySet = pe.getMap().entrySet();
		for (Entry<IdTextEnum, String> entry : entrySet) {
			String value = entry.getValue();
			if(value != null && value.length() > 0 && value.indexOf("\u0000")>=0){
				log.info("Entferne \\u0000 aus String: "+value);
				entry.setValue(entry.getValue().replace('\u0000', ' '));
			}
		}
		return pe;
	}

}
