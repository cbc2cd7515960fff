/*
 * A JPA entity for one environment, with an integer id set by the caller, a description and a
 * production flag; the named query lists all environments by id.
 */
package de.eldatro.bo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * Eine Umgebung (z.B. Test, Produktion); die Id vergibt der Client.
 */
@Entity
@NamedQuery(name = "AnwendungUmgebung.alle", query = "select u from AnwendungUmgebung u order by u.id")
public class AnwendungUmgebung implements HasId<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Integer id;
    private String beschreibung;
    private boolean istProduktion;

    public AnwendungUmgebung() {
    }

    public AnwendungUmgebung(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public boolean isIstProduktion() {
        return istProduktion;
    }

    public void setIstProduktion(boolean istProduktion) {
        this.istProduktion = istProduktion;
    }

    @Override
    public String toString() {
        // With no description set, this prints for example "2 null".
        return id + " " + beschreibung;
    }
}
