/*
 * Immutable, serializable list row that pairs a LogEvent with the ids of its label and its rule.
 * Both ids are boxed types, so either can be null; the constructor stores all three values as
 * given.
 */
package de.eldatro.transfer.to;

import de.eldatro.bo.LogEvent;

import java.io.Serializable;

/**
 * Zeile der Eventliste: Event mit der Id seines Labels und seiner Regel.
 */
public class LogEventRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LogEvent event;
    private final Long labelId;
    private final Integer ruleId;

    public LogEventRow(LogEvent event, Long labelId, Integer ruleId) {
        this.event = event;
        this.labelId = labelId;
        this.ruleId = ruleId;
    }

    public LogEvent getEvent() {
        return event;
    }

    public Long getLabelId() {
        return labelId;
    }

    public Integer getRuleId() {
        return ruleId;
    }
}
