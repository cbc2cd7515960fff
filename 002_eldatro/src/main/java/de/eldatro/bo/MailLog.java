/*
 * JPA entity recording one mail dispatch for an event: recipients, send time, success flag and
 * error text; the named query lists all entries newest first.
 */
package de.eldatro.bo;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * Ein Mailversand zu einem Event, mit Fehlertext wenn er scheiterte.
 */
@Entity
@NamedQuery(name = "MailLog.alle", query = "select m from MailLog m order by m.sendTime desc")
public class MailLog implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    /**
     * Plain id value, not a mapped relation, so no link to the event entity is declared here.
     */
    private Long eventId;
    /**
     * Defaults to false, so an entry counts as failed until setOk(true) is called.
     */
    private boolean ok;
    private Timestamp sendTime;
    /**
     * Columns are declared with 1000 and 500 characters; longer texts exceed the column size.
     */
    @Column(length = 1000)
    private String empfaenger;
    @Column(length = 500)
    private String errorText;

    public Long getId() {
        return id;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public Timestamp getSendTime() {
        return sendTime;
    }

    public void setSendTime(Timestamp sendTime) {
        this.sendTime = sendTime;
    }

    public String getEmpfaenger() {
        return empfaenger;
    }

    public void setEmpfaenger(String empfaenger) {
        this.empfaenger = empfaenger;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
