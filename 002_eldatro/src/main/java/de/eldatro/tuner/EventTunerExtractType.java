/*
 * Sets the Klassifizierung field from the injected TypeMappingRules, but only when the event has
 * none yet, so a classification already written to the LogEventString is kept.
 */
package de.eldatro.tuner;

import com.google.inject.Inject;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.config.TypeMappingRules;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerExtractType implements IEventTuner {
    private final TypeMappingRules rules;

    @Inject
    public EventTunerExtractType(TypeMappingRules rules) {
        this.rules = rules;
    }

    @Override
    public LogEventString tune(LoggingEvent event, LogEventString pe) {
        return handle(pe);
    }

    @Override
    public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
        return handle(pe);
    }

    private LogEventString handle(LogEventString pe) {
        if (pe.get(IdTextEnum.Klassifizierung) != null) {
            return pe;
        }
        // Whatever the rules return is passed to setKlassifizierung unchanged.
        String klassifizierung = rules.getKlassifizierung(pe);
        pe.setKlassifizierung(klassifizierung);
        return pe;
    }

}
