/*
 * A JPA entity that pairs one Anwendung with one AnwendungUmgebung. It has a generated numeric id,
 * a mail recipient and two settings counted in days. Both associations load eagerly, so the
 * application and environment can still be read once the entity manager is closed. The named
 * queries find instances by application id and environment id, by application, or all, ordered by
 * id.
 */
package de.eldatro.bo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Eine Anwendung in einer Umgebung; ihre Events gehoeren zu ihr.
 */
@Entity
@NamedQueries({
        // The parameters are ids, so callers pass the application name as a String and the
        // environment id as an Integer; this query has no ordering.
        @NamedQuery(name = "AnwendungInstanz.nachAnwendungUmgebung", query = "select i from AnwendungInstanz i where i.anwendung.id = :anwendung and i.umgebung.id = :umgebung"),
        @NamedQuery(name = "AnwendungInstanz.nachAnwendung", query = "select i from AnwendungInstanz i where i.anwendung.id = :anwendung order by i.id"),
        @NamedQuery(name = "AnwendungInstanz.alle", query = "select i from AnwendungInstanz i order by i.id") })
public class AnwendungInstanz implements HasId<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Integer id;
    // EAGER loading means toString and callers can reach the application without an open session.
    @ManyToOne(fetch = FetchType.EAGER)
    private Anwendung anwendung;
    @ManyToOne(fetch = FetchType.EAGER)
    private AnwendungUmgebung umgebung;
    private String mailAn;
    private int expiryDays;
    private int additionalExpiryDays;

    public AnwendungInstanz() {
    }

    public AnwendungInstanz(Anwendung anwendung, AnwendungUmgebung umgebung) {
        this.anwendung = anwendung;
        this.umgebung = umgebung;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public Anwendung getAnwendung() {
        return anwendung;
    }

    public void setAnwendung(Anwendung anwendung) {
        this.anwendung = anwendung;
    }

    public AnwendungUmgebung getUmgebung() {
        return umgebung;
    }

    public void setUmgebung(AnwendungUmgebung umgebung) {
        this.umgebung = umgebung;
    }

    public String getMailAn() {
        return mailAn;
    }

    public void setMailAn(String mailAn) {
        this.mailAn = mailAn;
    }

    /**
     * Nach so vielen Tagen werden Events ohne Label geloescht; 0 = nie.
     */
    public int getExpiryDays() {
        return expiryDays;
    }

    public void setExpiryDays(int expiryDays) {
        this.expiryDays = expiryDays;
    }

    public int getAdditionalExpiryDays() {
        return additionalExpiryDays;
    }

    public void setAdditionalExpiryDays(int additionalExpiryDays) {
        this.additionalExpiryDays = additionalExpiryDays;
    }

    @Override
    public String toString() {
        // id is null until the entity is persisted, so an unsaved instance prints as "Instanz null
        // (...)".
        return "Instanz " + id + " (" + anwendung + ", " + umgebung + ")";
    }
}
