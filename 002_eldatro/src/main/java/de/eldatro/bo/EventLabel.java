/*
 * A JPA entity for a label that groups events of one application under one key. create builds a
 * new label from an event, a key and a description; the label starts as new, with unknown category
 * and trivial priority, a report to send, and its creation time taken from the event.
 * completeFromRule and completeBeschreibung only fill the rule id or the description while that
 * value is empty, so repeated calls keep the first value. Equality and hash code rest only on the
 * generated id. The named queries look labels up by application and key, by application, or all.
 */
package de.eldatro.bo;

import de.eldatro.ui.shared.KategorieEnum;
import de.eldatro.ui.shared.PrioritaetEnum;
import de.eldatro.ui.shared.StatusEnum;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Ein Label fasst gleichartige Fehler einer Anwendung unter einem Schluessel zusammen.
 */
@Entity
@Table(name = "eventlabel")
@NamedQueries({
        @NamedQuery(name = "EventLabel.nachKey", query = "select l from EventLabel l where l.anwendung = :anwendung and l.eventKey = :eventKey"),
        @NamedQuery(name = "EventLabel.alleZurAnwendung", query = "select l from EventLabel l where l.anwendung = :anwendung order by l.id"),
        @NamedQuery(name = "EventLabel.alle", query = "select l from EventLabel l order by l.id") })
public class EventLabel implements HasId<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    // The application is a plain string column here, not a reference to Anwendung, so the query
    // parameters take the application name.
    private String anwendung;
    @Column(length = 1000)
    private String eventKey;
    @Column(length = 1000)
    private String beschreibung;
    @Column(length = 4000)
    private String bemerkungen;
    private String jiraId;
    // Stored by constant name, so renaming a constant leaves existing rows unreadable; reordering
    // the constants does not matter.
    @Enumerated(EnumType.STRING)
    private StatusEnum statusEnum;
    @Enumerated(EnumType.STRING)
    private KategorieEnum kategorieEnum;
    @Enumerated(EnumType.STRING)
    private PrioritaetEnum prioritaetEnum;
    private boolean sendReport;
    private boolean sendReportOnEveryEvent;
    private int historicalDataCount;
    // An Integer so that null can mean "no rule yet", which is what completeFromRule checks.
    private Integer ruleId;
    private long erstelltAm;

    /**
     * Neues Label: Status neu, ein Report wird verschickt.
     */
    public static EventLabel create(LogEvent error, String key, String beschreibung, String anwendung) {
        EventLabel back = new EventLabel();
        back.anwendung = anwendung;
        back.eventKey = key;
        back.beschreibung = beschreibung;
        back.statusEnum = StatusEnum.neu;
        back.kategorieEnum = KategorieEnum.Unbekannt;
        back.prioritaetEnum = PrioritaetEnum.Trivial;
        back.sendReport = true;
        // The creation time is the event's date, not the current clock, so a label created while
        // old events are being processed is dated in the past.
        back.erstelltAm = error.getDatum();
        return back;
    }

    /**
     * Setzt die Regel nur, wenn noch keine gesetzt ist.
     */
    public void completeFromRule(LabelRule rule) {
        // Only the first rule sticks: a label created by rule 5 and later matched by rule 7 keeps
        // ruleId 5. A null rule changes nothing.
        if (ruleId == null && rule != null) {
            ruleId = rule.getId();
        }
    }

    /**
     * Setzt die Beschreibung nur, wenn sie leer ist.
     */
    public void completeBeschreibung(String text) {
        // An empty string counts as missing. For example, a description of "" becomes "X" after
        // completeBeschreibung("X"), and a later completeBeschreibung("Y") leaves "X".
        if (beschreibung == null || beschreibung.isEmpty()) {
            beschreibung = text;
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getAnwendung() {
        return anwendung;
    }

    public String getEventKey() {
        return eventKey;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public String getBemerkungen() {
        return bemerkungen;
    }

    public void setBemerkungen(String bemerkungen) {
        this.bemerkungen = bemerkungen;
    }

    public String getJiraId() {
        return jiraId;
    }

    public void setJiraId(String jiraId) {
        this.jiraId = jiraId;
    }

    public StatusEnum getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(StatusEnum statusEnum) {
        this.statusEnum = statusEnum;
    }

    public KategorieEnum getKategorieEnum() {
        return kategorieEnum;
    }

    public void setKategorieEnum(KategorieEnum kategorieEnum) {
        this.kategorieEnum = kategorieEnum;
    }

    public PrioritaetEnum getPrioritaetEnum() {
        return prioritaetEnum;
    }

    public void setPrioritaetEnum(PrioritaetEnum prioritaetEnum) {
        this.prioritaetEnum = prioritaetEnum;
    }

    public boolean isSendReport() {
        return sendReport;
    }

    public void setSendReport(boolean sendReport) {
        this.sendReport = sendReport;
    }

    public boolean isSendReportOnEveryEvent() {
        return sendReportOnEveryEvent;
    }

    public void setSendReportOnEveryEvent(boolean sendReportOnEveryEvent) {
        this.sendReportOnEveryEvent = sendReportOnEveryEvent;
    }

    public int getHistoricalDataCount() {
        return historicalDataCount;
    }

    public void setHistoricalDataCount(int historicalDataCount) {
        this.historicalDataCount = historicalDataCount;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public long getErstelltAm() {
        return erstelltAm;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two unsaved labels are never equal, and a saved label equals any EventLabel with the
        // same id, whatever its other fields hold.
        return obj instanceof EventLabel && id != null && id.equals(((EventLabel) obj).id);
    }

    @Override
    public String toString() {
        return "EventLabel " + id + " " + anwendung + ": " + eventKey;
    }
}
