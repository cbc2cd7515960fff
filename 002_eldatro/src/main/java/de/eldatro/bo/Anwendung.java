/*
 * A JPA entity for one logging application. Its name is the id and also serves as its string form,
 * its sort key and its equality key. It holds label-generator settings: the generator is on by
 * default and its minimum level starts at the ERROR level.
 */
package de.eldatro.bo;

import de.eldatro.ui.shared.ErrorLevelEnum;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * Eine loggende Anwendung; die Id ist ihr Name.
 */
@Entity
@NamedQuery(name = "Anwendung.alle", query = "select a from Anwendung a order by a.id")
public class Anwendung implements HasId<String>, Serializable, Comparable<Anwendung> {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the caller and not generated, and there is no setter, so the id can only be set
     * through the constructor.
     */
    @Id
    private String id;
    private String beschreibung;
    private boolean labelGeneratorActive = true;
    private int labelGeneratorMinimumLevel = ErrorLevelEnum.ERROR.getLevel();

    public Anwendung() {
    }

    public Anwendung(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public boolean isLabelGeneratorActive() {
        return labelGeneratorActive;
    }

    public void setLabelGeneratorActive(boolean labelGeneratorActive) {
        this.labelGeneratorActive = labelGeneratorActive;
    }

    public int getLabelGeneratorMinimumLevel() {
        return labelGeneratorMinimumLevel;
    }

    public void setLabelGeneratorMinimumLevel(int labelGeneratorMinimumLevel) {
        this.labelGeneratorMinimumLevel = labelGeneratorMinimumLevel;
    }

    @Override
    public int compareTo(Anwendung o) {
        // Sorts by name; both ids must be non-null, or this throws a NullPointerException.
        return id.compareTo(o.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Instances without an id are never equal, not even an object compared with itself.
        return obj instanceof Anwendung && id != null && id.equals(((Anwendung) obj).id);
    }

    @Override
    public String toString() {
        return id;
    }
}
