/*
 * Bundles everything the client needs to show one label's details in a single serializable
 * response: the event rows, the label with its aggregated live events, the weekly count table, the
 * text history and the environments. The IdTextStore supplies the texts for ids that appear in the
 * rows and history. mapNrZuName supplies a header name for each numbered column of the weekly
 * table. All fields are final and are assigned as passed, without copying.
 */
package de.eldatro.transfer.container;

import de.eldatro.bo.AnwendungUmgebung;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.EventLabelHistoryText;
import de.eldatro.transfer.ResponseContainer;
import de.eldatro.transfer.store.IdTextStore;
import de.eldatro.transfer.to.EventLabelHistoryDateRow;
import de.eldatro.transfer.to.LabelMitIdTextEnum;
import de.eldatro.transfer.to.LogEventRow;

import java.util.HashMap;
import java.util.List;

/**
 * Antwort: Events, Wochentabelle, Texthistorie und Umgebungen eines Labels.
 */
public class LabelDetailsNachladenResponse extends ResponseContainer {
    private static final long serialVersionUID = 1L;

    private final List<LogEventRow> logEventRows;
    /**
     * The field is declared as HashMap rather than Map, so callers must pass that concrete,
     * serializable type.
     */
    private final HashMap<Integer, AnwendungUmgebung> umgebungMap;
    private final EventLabel label;
    /**
     * Holds the label together with its live events and the sorted set of environment ids in which
     * they occurred.
     */
    private final LabelMitIdTextEnum aggregation;
    /**
     * Resolved texts for the ids of the events and the history, looked up by IdTextEnum and
     * numeric id; an id that was not resolved gives null.
     */
    private final IdTextStore store;
    /**
     * By their compareTo, sorting these rows orders the weeks by year and then week, and puts the
     * master total row last.
     */
    private final List<EventLabelHistoryDateRow> historyDateRows;
    private final List<EventLabelHistoryText> historyTexte;
    private final HashMap<Integer, String> mapNrZuName;

    /**
     * @param umgebungMap Instanz-Id auf Umgebung
     * @param mapNrZuName Spaltennummer (1..N) auf Name der Umgebung
     */
    public LabelDetailsNachladenResponse(List<LogEventRow> logEventRows, HashMap<Integer, AnwendungUmgebung> umgebungMap,
            EventLabel label, LabelMitIdTextEnum aggregation, IdTextStore store,
            List<EventLabelHistoryDateRow> historyDateRows, List<EventLabelHistoryText> historyTexte,
            HashMap<Integer, String> mapNrZuName) {
        this.logEventRows = logEventRows;
        this.umgebungMap = umgebungMap;
        this.label = label;
        this.aggregation = aggregation;
        this.store = store;
        this.historyDateRows = historyDateRows;
        this.historyTexte = historyTexte;
        this.mapNrZuName = mapNrZuName;
    }

    public List<LogEventRow> getLogEventRows() {
        return logEventRows;
    }

    public HashMap<Integer, AnwendungUmgebung> getUmgebungMap() {
        return umgebungMap;
    }

    public EventLabel getLabel() {
        return label;
    }

    public LabelMitIdTextEnum getAggregation() {
        return aggregation;
    }

    public IdTextStore getStore() {
        return store;
    }

    public List<EventLabelHistoryDateRow> getHistoryDateRows() {
        return historyDateRows;
    }

    public List<EventLabelHistoryText> getHistoryTexte() {
        return historyTexte;
    }

    public HashMap<Integer, String> getMapNrZuName() {
        return mapNrZuName;
    }
}
