/*
 * Base mapping for the text-lookup entities: each subclass adds its own generated id and a byText
 * named query, while this class supplies the text column and toString.
 */
package de.eldatro.bo.idtext;

import de.eldatro.bo.HasId;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Ein Text, der nur einmal gespeichert und ueber seine Id referenziert wird.
 */
@MappedSuperclass
public abstract class IdText<T extends Number> implements HasId<T>, Serializable {
    private static final long serialVersionUID = 1L;

    @Column(length = 1000)
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Renders as id, colon and text, e.g. 7: main; the id part reads null until a generated id has
     * been assigned.
     */
    @Override
    public String toString() {
        return getId() + ": " + text;
    }
}
