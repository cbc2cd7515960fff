/*
 * Immutable, serializable id-and-text pair whose natural order is by text only, not by id.
 */
package de.eldatro.ui.shared;

import java.io.Serializable;

/**
 * Ein Text mit seiner Id, sortiert nach Text.
 */
public class TextId implements Serializable, Comparable<TextId> {
    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final String text;

    public TextId(Integer id, String text) {
        this.id = id;
        this.text = text;
    }

    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(TextId o) {
        // String.valueOf turns a null text into the string "null", so null texts sort as that word
        // instead of throwing.
        return String.valueOf(text).compareTo(String.valueOf(o.text));
    }
}
