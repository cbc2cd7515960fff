/*
 * Collects the outcome of a relabel run, keyed by application name. Five summary counters
 * (application to label key to count) are for the client, and six per-application collections hold
 * the changes to persist. The set methods replace an application's summary, the add methods merge
 * into existing entries, and the inc methods count one relationship change per call. hasUpdates
 * checks only the change collections, not the counters. Every getter returns the live map, so
 * callers can change the result.
 */
package de.eldatro.transfer.container;

import de.eldatro.bo.BezEventLabelLogEvent;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LabelRule;
import de.eldatro.bo.LogEvent;
import de.eldatro.labelrule.LabelUpdate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ergebnis eines Relabel-Laufs je Anwendung: Zusammenfassung fuer den Client und die Daten, die
 * relabelDoit speichert.
 */
public class ReLabelerResult implements Serializable {
    private static final long serialVersionUID = 1L;

    // Zusammenfassung: Anwendung -> Label-Schluessel -> Anzahl
    private final HashMap<String, HashMap<String, Integer>> neue = new HashMap<>();
    private final HashMap<String, HashMap<String, Integer>> delete = new HashMap<>();
    private final HashMap<String, HashMap<String, Integer>> updateBezDelete = new HashMap<>();
    private final HashMap<String, HashMap<String, Integer>> updateBezUpdate = new HashMap<>();
    private final HashMap<String, HashMap<String, Integer>> updateBezAdd = new HashMap<>();

    // Zu speichern: je Anwendung
    private final HashMap<String, HashMap<String, HashMap<LogEvent, LabelRule>>> neuerLaufMapKeyAufEvents = new HashMap<>();
    /**
     * Ids are gathered in a set, so a label id added twice for the same application is kept once.
     */
    private final HashMap<String, HashSet<Long>> labelIdsToDelete = new HashMap<>();
    private final HashMap<String, List<BezEventLabelLogEvent>> removeBezEventLabelLogEvent = new HashMap<>();
    private final HashMap<String, List<BezEventLabelLogEvent>> addBezEventLabelLogEvent = new HashMap<>();
    private final HashMap<String, List<BezEventLabelLogEvent>> updateBezEventLabelLogEvent = new HashMap<>();
    private final HashMap<String, List<LabelUpdate>> labelUpdates = new HashMap<>();

    /**
     * Neue Label-Schluessel der Anwendung mit der Anzahl ihrer Events.
     */
    public void setNeue(String anwendung, Set<String> neu, Map<String, HashMap<LogEvent, LabelRule>> neuerLauf) {
        HashMap<String, Integer> anzahl = new HashMap<>();
        for (String key : neu) {
            // Each new key must be present in neuerLauf, otherwise get returns null and size()
            // throws a NullPointerException. For example, key "k" with 3 events gives the count 3.
            anzahl.put(key, neuerLauf.get(key).size());
        }
        // Replaces any summary already stored for the application instead of merging into it.
        neue.put(anwendung, anzahl);
    }

    /**
     * Zu loeschende Label-Schluessel der Anwendung mit der Anzahl ihrer Beziehungen.
     */
    public void setDelete(String anwendung, Set<String> loeschen, Map<String, EventLabel> mapKeyToLabel,
            Map<EventLabel, List<BezEventLabelLogEvent>> mapLabelAufBez) {
        HashMap<String, Integer> anzahl = new HashMap<>();
        for (String key : loeschen) {
            // Uses two lookups: the key gives the EventLabel and the label gives its relationship
            // list. A key or label missing from either map makes size() throw a
            // NullPointerException.
            anzahl.put(key, mapLabelAufBez.get(mapKeyToLabel.get(key)).size());
        }
        delete.put(anwendung, anzahl);
    }

    public void incUpdateBezDelete(String anwendung, String labelKey) {
        inc(updateBezDelete, anwendung, labelKey);
    }

    public void incUpdateBezUpdate(String anwendung, String labelKey) {
        inc(updateBezUpdate, anwendung, labelKey);
    }

    public void incUpdateBezAdd(String anwendung, String labelKey) {
        inc(updateBezAdd, anwendung, labelKey);
    }

    private static void inc(HashMap<String, HashMap<String, Integer>> zaehler, String anwendung, String labelKey) {
        // Creates the application's map on first use; merge then stores 1 for a new key or adds 1
        // to the existing count, so three calls for the same key leave 3.
        zaehler.computeIfAbsent(anwendung, a -> new HashMap<>()).merge(labelKey, 1, Integer::sum);
    }

    /**
     * Events der neuen Label-Schluessel, je Schluessel mit der Regel, die sie getroffen hat.
     */
    public void addNeuerLaufMapKeyAufEvents(String anwendung, Map<String, HashMap<LogEvent, LabelRule>> neuOnly) {
        // putAll merges into the entries from earlier calls for the same application; a key
        // already present is overwritten with the new event map, not combined with it.
        neuerLaufMapKeyAufEvents.computeIfAbsent(anwendung, a -> new HashMap<>()).putAll(neuOnly);
    }

    public void addLabelIdsToDelete(String anwendung, Set<Long> ids) {
        labelIdsToDelete.computeIfAbsent(anwendung, a -> new HashSet<>()).addAll(ids);
    }

    public void addRemoveBezEventLabelLogEvent(String anwendung, List<BezEventLabelLogEvent> bez) {
        // Lists keep order and duplicates, so a relationship added twice appears twice.
        removeBezEventLabelLogEvent.computeIfAbsent(anwendung, a -> new ArrayList<>()).addAll(bez);
    }

    public void addAddBezEventLabelLogEvent(String anwendung, List<BezEventLabelLogEvent> bez) {
        addBezEventLabelLogEvent.computeIfAbsent(anwendung, a -> new ArrayList<>()).addAll(bez);
    }

    public void addUpdateBezEventLabelLogEvent(String anwendung, List<BezEventLabelLogEvent> bez) {
        updateBezEventLabelLogEvent.computeIfAbsent(anwendung, a -> new ArrayList<>()).addAll(bez);
    }

    public void addLabelUpdates(String anwendung, List<LabelUpdate> updates) {
        labelUpdates.computeIfAbsent(anwendung, a -> new ArrayList<>()).addAll(updates);
    }

    /**
     * True, wenn relabelDoit etwas zu speichern hat.
     */
    public boolean hasUpdates() {
        // Only the six change collections are checked. An application with only summary counts, or
        // with only empty entries, yields false.
        return hatEintraege(neuerLaufMapKeyAufEvents) || hatEintraege(labelIdsToDelete)
                || hatEintraege(removeBezEventLabelLogEvent) || hatEintraege(addBezEventLabelLogEvent)
                || hatEintraege(updateBezEventLabelLogEvent) || hatEintraege(labelUpdates);
    }

    /**
     * Ob eine der Anwendungen eine nicht leere Map oder Collection hat.
     */
    private static boolean hatEintraege(Map<String, ?> proAnwendung) {
        for (Object wert : proAnwendung.values()) {
            // Values here are maps or collections; any value that is not a Map is cast to
            // Collection.
            boolean leer = wert instanceof Map ? ((Map<?, ?>) wert).isEmpty() : ((Collection<?>) wert).isEmpty();
            if (!leer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, not a copy, as every getter here does.
     */
    public HashMap<String, HashMap<String, Integer>> getNeue() {
        return neue;
    }

    public HashMap<String, HashMap<String, Integer>> getDelete() {
        return delete;
    }

    public HashMap<String, HashMap<String, Integer>> getUpdateBezDelete() {
        return updateBezDelete;
    }

    public HashMap<String, HashMap<String, Integer>> getUpdateBezUpdate() {
        return updateBezUpdate;
    }

    public HashMap<String, HashMap<String, Integer>> getUpdateBezAdd() {
        return updateBezAdd;
    }

    public HashMap<String, HashMap<String, HashMap<LogEvent, LabelRule>>> getNeuerLaufMapKeyAufEvents() {
        return neuerLaufMapKeyAufEvents;
    }

    public HashMap<String, HashSet<Long>> getLabelIdsToDelete() {
        return labelIdsToDelete;
    }

    public HashMap<String, List<BezEventLabelLogEvent>> getRemoveBezEventLabelLogEvent() {
        return removeBezEventLabelLogEvent;
    }

    public HashMap<String, List<BezEventLabelLogEvent>> getAddBezEventLabelLogEvent() {
        return addBezEventLabelLogEvent;
    }

    public HashMap<String, List<BezEventLabelLogEvent>> getUpdateBezEventLabelLogEvent() {
        return updateBezEventLabelLogEvent;
    }

    public HashMap<String, List<LabelUpdate>> getLabelUpdates() {
        return labelUpdates;
    }
}
