/*
 * Row of the instance list that combines an instance with figures computed for it: event count,
 * time of the last event and number of connections. The mail recipient and both expiry settings
 * are copied from the instance at construction and can then be edited on the row without changing
 * the instance. Rows sort by application id, then by environment id.
 */
package de.eldatro.transfer.to;

import de.eldatro.bo.AnwendungInstanz;

import java.io.Serializable;
import java.util.Date;

/**
 * Zeile der Instanzliste: Instanz mit Anzahl Events, letztem Event und Anzahl Verbindungen.
 */
public class InstanzRow implements Serializable, Comparable<InstanzRow> {
    private static final long serialVersionUID = 1L;

    private final AnwendungInstanz instanz;
    private final int anzahl;
    private final Date lastEvent;
    private final int connected;
    // vom Client aenderbar, SaveBoAction uebernimmt sie in die Instanz
    private String mailAn;
    private int expireDays;
    private int additionalExpiryDays;

    public InstanzRow(AnwendungInstanz instanz, int anzahl, Date lastEvent, int connected) {
        this.instanz = instanz;
        this.anzahl = anzahl;
        this.lastEvent = lastEvent;
        this.connected = connected;
        // These values are read only once here; later changes to the instance do not show up in
        // the row, and edits on the row do not reach the instance.
        this.mailAn = instanz.getMailAn();
        this.expireDays = instanz.getExpiryDays();
        this.additionalExpiryDays = instanz.getAdditionalExpiryDays();
    }

    /**
     * Id der Instanz.
     */
    public Integer getId() {
        // Delegates to the instance, so the row has no id of its own.
        return instanz.getId();
    }

    public AnwendungInstanz getInstanz() {
        return instanz;
    }

    public int getAnzahl() {
        return anzahl;
    }

    public Date getLastEvent() {
        return lastEvent;
    }

    public int getConnected() {
        return connected;
    }

    public String getMailAn() {
        return mailAn;
    }

    public void setMailAn(String mailAn) {
        this.mailAn = mailAn;
    }

    public int getExpireDays() {
        return expireDays;
    }

    public void setExpireDays(int expireDays) {
        this.expireDays = expireDays;
    }

    public int getAdditionalExpiryDays() {
        return additionalExpiryDays;
    }

    public void setAdditionalExpiryDays(int additionalExpiryDays) {
        this.additionalExpiryDays = additionalExpiryDays;
    }

    /**
     * Nach Anwendung, dann nach Umgebung.
     */
    @Override
    public int compareTo(InstanzRow other) {
        // Compares application ids first; a null application or a null id throws a
        // NullPointerException.
        int back = instanz.getAnwendung().getId().compareTo(other.instanz.getAnwendung().getId());
        if (back != 0) {
            return back;
        }
        // Reached only when the application ids are equal. Two rows with the same application and
        // environment compare as 0, which a sorted set treats as duplicates and keeps only once.
        return instanz.getUmgebung().getId().compareTo(other.instanz.getUmgebung().getId());
    }
}
