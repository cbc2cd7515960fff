/*
 * A link row between one EventLabel and one LogEvent, held as plain id columns instead of JPA
 * associations, plus the id of the rule that made the link. The named queries fetch the links of
 * one label id, all links, or the links whose event id is in a given collection.
 */
package de.eldatro.bo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Beziehung Label - Event, mit der Regel, die sie erzeugt hat.
 */
@Entity
@Table(name = "bezeventlabellogevent")
@NamedQueries({
        @NamedQuery(name = "BezEventLabelLogEvent.ladeAlleZuLabel", query = "select b from BezEventLabelLogEvent b where b.idEventLabel = :labelId"),
        @NamedQuery(name = "BezEventLabelLogEvent.alle", query = "select b from BezEventLabelLogEvent b"),
        @NamedQuery(name = "BezEventLabelLogEvent.ladeAlleMitLabel", query = "select b from BezEventLabelLogEvent b where b.idLogEvent in (:logEvents)") })
public class BezEventLabelLogEvent implements HasId<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    // These are plain id columns, so removing a label or an event has no JPA cascade effect on
    // these rows.
    private Long idEventLabel;
    private Long idLogEvent;
    // A primitive int, so a row with no rule set reads as 0.
    private int idRule;

    @Override
    public Long getId() {
        return id;
    }

    public Long getIdEventLabel() {
        return idEventLabel;
    }

    public void setIdEventLabel(Long idEventLabel) {
        this.idEventLabel = idEventLabel;
    }

    public Long getIdLogEvent() {
        return idLogEvent;
    }

    public void setIdLogEvent(Long idLogEvent) {
        this.idLogEvent = idLogEvent;
    }

    public int getIdRule() {
        return idRule;
    }

    public void setIdRule(int idRule) {
        this.idRule = idRule;
    }
}
