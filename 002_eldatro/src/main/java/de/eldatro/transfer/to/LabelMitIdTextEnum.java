package de.eldatro.transfer.to;

import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LogEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Ein Label mit seinen Live-Events und den Umgebungen, in denen sie auftraten.
 */
public class LabelMitIdTextEnum implements Serializable {
    private static final long serialVersionUID = 1L;

    private EventLabel label;
    private final List<LogEvent> events = new ArrayList<>();
    private final TreeSet<Integer> umgebungen = new TreeSet<>();

    public LabelMitIdTextEnum(EventLabel label) {
        this.label = label;
    }

    /**
     * Nimmt das Event auf und setzt an ihm Label und Regel; die Umgebung nur, wenn bekannt.
     */
    public void add(LogEvent event, int rule, Integer umgebung) {
        events.add(event);
        // This writes into the passed event itself, setting its label id and rule.
        event.setLabel(label.getId());
        event.setRule(rule);
        if (umgebung != null) {
            umgebungen.add(umgebung);
        }
    }

    /**
     * Berechnet die Umgebungen aller Events neu.
     */
    public void setUmgebungen(HashMap<Integer, Integer> instanzZuUmgebung) {
        umgebungen.clear();
        for (LogEvent event : events) {
            // Events whose instance is missing from the map add no environment.
            Integer umgebung = instanzZuUmgebung.get(event.getInstanz());
            if (umgebung != null) {
                umgebungen.add(umgebung);
            }
        }
    }

    /**
     * Entfernt die Events (gleich nach Id) und berechnet die Umgebungen der uebrigen neu.
     */
    public void remove(List<LogEvent> weg, Map<Integer, AnwendungInstanz> instanzen) {
        // The HashSet makes each membership check constant time instead of a scan of the list.
        events.removeAll(new HashSet<>(weg));
        umgebungen.clear();
        for (LogEvent event : events) {
            // Every remaining event's instance must be a key in instanzen. Unlike setUmgebungen,
            // there is no null check here.
            umgebungen.add(instanzen.get(event.getInstanz()).getUmgebung().getId());
        }
    }

    public EventLabel getLabel() {
        return label;
    }

    public void setLabel(EventLabel label) {
        this.label = label;
    }

    public List<LogEvent> getEvents() {
        return events;
    }

    public SortedSet<Integer> getUmgebungen() {
        return umgebungen;
    }
}
