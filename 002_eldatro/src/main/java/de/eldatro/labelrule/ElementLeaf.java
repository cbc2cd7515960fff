/*
 * Leaf of a label rule tree that tests one text of a log event, either by comparing the event's
 * text id with a precomputed id or by matching the loaded text against a regular expression.
 * ElementNode combines leaves with and/or.
 */
package de.eldatro.labelrule;

import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdText;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

/**
 * Blatt des Regelbaums: vergleicht einen Text des Events per Id (equals) oder per Regex.
 */
public class ElementLeaf extends ElementBase {

    public enum Mode {
        equals, regex
    }

    private final Mode mode;
    private final IdTextEnum key;
    private final String value;
    // nur bei regex
    private final Pattern pattern;
    // von LabelRules.loadIdsForEqual gesetzt, null wenn der Text nicht in der DB steht
    private volatile Number idForEqualsCompare;

    ElementLeaf(Mode mode, IdTextEnum key, String value) {
        this.mode = mode;
        this.key = key;
        this.value = value;
        // Compiled once here; an invalid pattern fails at construction with a
        // PatternSyntaxException rather than during matching.
        this.pattern = mode == Mode.regex ? Pattern.compile(value) : null;
    }

    @Override
    public boolean matches(LogEvent event, IdTextCache cache, EntityManager em) {
        // Compares ids only, with no database access; false when the event has no such text or the
        // value was not found, and longValue lets Integer and Long ids compare equal.
        if (mode == Mode.equals) {
            Number id = event.getId(key);
            return id != null && idForEqualsCompare != null && id.longValue() == idForEqualsCompare.longValue();
        }
        // The regex path loads the text through the cache, possibly from the database with em.
        // matches needs the whole text to fit, e.g. Time.* matches Timeout but not ReadTimeout.
        IdText<?> text = cache.get(key, event.getId(key), em);
        return text != null && pattern.matcher(text.getText()).matches();
    }

    @Override
    public List<ElementLeaf> getAllLeafs() {
        return Collections.singletonList(this);
    }

    public Mode getMode() {
        return mode;
    }

    public IdTextEnum getKey() {
        return key;
    }

    public String getValueString() {
        return value;
    }

    public void setIdForEqualsCompare(Number idForEqualsCompare) {
        this.idForEqualsCompare = idForEqualsCompare;
    }
}
