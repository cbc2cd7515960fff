/*
 * Builds the detail view for one event label: its events sorted by time and turned into rows, plus
 * a week-by-week hit history per application instance. Stored history entries from the event label
 * DAO and the label's current events go into one map keyed by "year-week", where each row counts
 * hits per instance. A master row spans the earliest to the latest week and sums the counts of
 * every instance. Instances are numbered 1 to N in display order, production environments first,
 * so each row can map column numbers to instances. The entity manager from the provider is passed
 * to the first text resolution and closed at the end.
 */
package de.eldatro.server.action;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.AnwendungUmgebung;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.EventLabelHistoryDate;
import de.eldatro.bo.EventLabelHistoryText;
import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.EventLabelDao;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.transfer.container.LabelDetailsNachladenRequest;
import de.eldatro.transfer.container.LabelDetailsNachladenResponse;
import de.eldatro.transfer.store.EventLabelStore;
import de.eldatro.transfer.store.IdTextStore;
import de.eldatro.transfer.store.LabelRuleStore;
import de.eldatro.transfer.to.EventLabelHistoryDateRow;
import de.eldatro.transfer.to.LabelMitIdTextEnum;
import de.eldatro.transfer.to.LogEventRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class LabelDetailsNachladenAction extends Action<LabelDetailsNachladenRequest, LabelDetailsNachladenResponse> {
    private final ApplicationDao applicationDao;
    private final IdTextCache cache;
    private final LabelCache labelCache;
    private final LabelRules labelRules;
    private final Provider<EntityManager> provEm;
    private final EventLabelDao eventLabelDao;

    @Inject
    public LabelDetailsNachladenAction(ApplicationDao applicationDao, IdTextCache cache, EventLabelDao eventLabelDao,
                                       LabelCache labelCache, LabelRules labelRules, Provider<EntityManager> provEm) {
        this.applicationDao = applicationDao;
        this.cache = cache;
        this.eventLabelDao = eventLabelDao;
        this.labelCache = labelCache;
        this.labelRules = labelRules;
        this.provEm = provEm;
    }

    @Override
    public LabelDetailsNachladenResponse run(LabelDetailsNachladenRequest req, LemaSecurityRole permission)
            throws Exception {
        // The label comes from the label cache, and its aggregation supplies the events shown
        // below.
        EventLabel label = labelCache.getLabel(req.getLabelId());

        List<LogEventRow> logEventRowList = new ArrayList<>();
        // The events are copied into a new list, so the sort below reorders only this list and not
        // the collection held by the aggregation.
        List<LogEvent> ladeZuLabel = new ArrayList<>(labelCache.getAggregation(label).getEvents());

        Collections.sort(ladeZuLabel, new Comparator<LogEvent>() {
            @Override
            public int compare(LogEvent event1, LogEvent event2) {
                // Sorts ascending by getDatumUnique, so an event with value 5 comes before one
                // with value 9.
                return Long.valueOf(event1.getDatumUnique()).compareTo(event2.getDatumUnique());
            }
        });

        // Maps an instance id to its environment, filled lazily so that applicationDao.find runs
        // at most once per instance; it feeds column ordering and column names and is returned in
        // the response.
        HashMap<Integer, AnwendungUmgebung> umgebungMap = new HashMap<>();
        IdTextStore store = new IdTextStore();
        LabelRuleStore labelRuleStore = new LabelRuleStore();
        EventLabelStore eventLabelStore = new EventLabelStore();

        List<EventLabelHistoryDate> ladeAlleEventLabelHistoryDate =
                eventLabelDao.ladeAlleEventLabelHistoryDate(label.getId());
        List<EventLabelHistoryText> ladeAlleEventLabelHistoryText =
                eventLabelDao.ladeAlleEventLabelHistoryText(label.getId());

        EntityManager em = provEm.get();
        try {
            // Resolves the ids of all events into the store before the loop, because
            // HistoryLadenAction.add receives the store for every row it builds.
            store.resolve(ladeZuLabel, cache, em);
            for (LogEvent error : ladeZuLabel) {
                if (!umgebungMap.containsKey(error.getInstanz())) {
                    AnwendungInstanz instanz = applicationDao.find(error.getInstanz());
                    umgebungMap.put(error.getInstanz(), instanz.getUmgebung());
                }
                // Appends one row per event to logEventRowList, reusing the shared rule and label
                // stores across all events.
                HistoryLadenAction.add(logEventRowList, store, labelRuleStore, eventLabelStore, error, labelCache, labelRules);
            }
            store.resolve(ladeAlleEventLabelHistoryText, cache);

            // Buckets are keyed by year and week, so year Y week W becomes "Y-W"; a week found in
            // both the stored history and the current events ends up in the same row.
            HashMap<String, EventLabelHistoryDateRow> history = new HashMap<>();

            // Minimum and maximum are tracked as (year, week) pairs, comparing the year first and
            // the week only when years are equal.
            Integer yearMin = null, yearMax = null, weekMin = null, weekMax = null;
            for (EventLabelHistoryDate akt : ladeAlleEventLabelHistoryDate) {
                String key = akt.getYear() + "-" + akt.getWeek();
                if (!history.containsKey(key)) {
                    history.put(key, new EventLabelHistoryDateRow(akt.getYear(), akt.getWeek()));
                }
                history.get(key).add(akt.getInstance(), akt.getCount());
                if (yearMax == null || yearMax < akt.getYear() || yearMax == akt.getYear() && weekMax < akt.getWeek()) {
                    yearMax = akt.getYear();
                    weekMax = akt.getWeek();
                }
                if (yearMin == null || yearMin > akt.getYear() || yearMin == akt.getYear() && weekMin > akt.getWeek()) {
                    yearMin = akt.getYear();
                    weekMin = akt.getWeek();
                }
            }

            // Each current event adds 1 to its instance in the bucket for its calendar week, on
            // top of any stored counts for that week.
            for (LogEvent error : ladeZuLabel) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(error.getDatum());
                // Week-based year: the last days of December can belong to week 1 of the next year.
                int jahr = cal.getWeekYear();
                // Calendar.getInstance uses the default time zone and locale, so both the week
                // number and the week-based year follow that locale's week rules.
                int kw = cal.get(Calendar.WEEK_OF_YEAR);
                String key = jahr + "-" + kw;
                if (!history.containsKey(key)) {
                    history.put(key, new EventLabelHistoryDateRow(jahr, kw));
                }
                history.get(key).add(error.getInstanz(), 1);
                if (yearMax == null || yearMax < jahr || yearMax == jahr && weekMax < kw) {
                    yearMax = jahr;
                    weekMax = kw;
                }
                if (yearMin == null || yearMin > jahr || yearMin == jahr && weekMin > kw) {
                    yearMin = jahr;
                    weekMin = kw;
                }
            }
            // Both values are only null when there is neither stored history nor any event; the
            // master row then spans year 1901 week 1 to year 9999 week 52.
            if (yearMax == null || yearMin == null) {
                yearMax = 9999;
                yearMin = 1901;
                weekMin = 1;
                weekMax = 52;
            }
            //Nun alle Daten normalisieren:
            //Sammle alle Instanzen
            //Erstelle eine MASTER Zeile
            HashSet<Integer> alleInstanzen = new HashSet<>();
            EventLabelHistoryDateRow masterRow =
                    new EventLabelHistoryDateRow(yearMin, weekMin, yearMax, weekMax);

            // Gathers every instance that has a count in any week and adds its counts into the
            // master row.
            for (Map.Entry<String, EventLabelHistoryDateRow> entry : history.entrySet()) {
                for (Map.Entry<Integer, Integer> row : entry.getValue().getCounts().entrySet()) {
                    alleInstanzen.add(row.getKey());
                    masterRow.add(row.getKey(), row.getValue());
                }
            }

            //Nun alle fehlenden Umgebungen ermitteln:

            final ArrayList<Integer> alleInstanzenList = new ArrayList<>(alleInstanzen);
            // Instances that appear only in stored history were not looked up in the event loop;
            // the comparator and the name mapping below need an environment for every instance.
            for (Integer instanz : alleInstanzenList) {
                if (!umgebungMap.containsKey(instanz)) {
                    AnwendungInstanz i = applicationDao.find(instanz);
                    umgebungMap.put(instanz, i.getUmgebung());
                }
            }

            //auf der Liste stehen nun alle Ints, die die Spalten auf der UI darstellen:
            //normalisieren auf Nummer 1 bis N

            //und sortieren
            Collections.sort(alleInstanzenList, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    // Equal ids return 0 before any environment lookup.
                    if (o1.compareTo(o2) == 0) {
                        return 0;
                    }
                    AnwendungUmgebung u1 = umgebungMap.get(o1);
                    AnwendungUmgebung u2 = umgebungMap.get(o2);
                    // The XOR is true when exactly one of the two is production, and that one
                    // sorts first; otherwise the description plus id are compared as strings, so
                    // "Test12" sorts before "Test3".
                    if (u1.isIstProduktion() ^ u2.isIstProduktion()) {
                        return u1.isIstProduktion() ? -1 : 1;
                    }
                    return (u1.getBeschreibung() + u1.getId()).compareTo(u2.getBeschreibung() + u2.getId());
                }
            });

            HashMap<Integer, Integer> mapNrZuInstanz = new HashMap<>();
            HashMap<Integer, String> mapNrZuName = new HashMap<>();
            // The counter is incremented before use, so the first sorted instance becomes column
            // 1.
            int i = 0;
            for (Integer instanz : alleInstanzenList) {
                i++;
                mapNrZuInstanz.put(i, instanz);
                mapNrZuName.put(i, umgebungMap.get(instanz).getBeschreibung());
            }

            List<EventLabelHistoryDateRow> historyDateRows = new ArrayList<>(history.values());
            // The master row is added to the list so it receives the same column mapping and takes
            // part in the sort.
            historyDateRows.add(masterRow); //master hinzufügen

            for (EventLabelHistoryDateRow row : historyDateRows) {
                row.setMapNrZuInstanz(mapNrZuInstanz);
            }

            // Sorting by the rows' natural order and then reversing leaves the list in the
            // opposite of that order.
            Collections.sort(historyDateRows);
            Collections.reverse(historyDateRows);

            LabelMitIdTextEnum aggregation = labelCache.getAggregation(label);

            return new LabelDetailsNachladenResponse(logEventRowList, umgebungMap, label, aggregation,
                    store, historyDateRows, ladeAlleEventLabelHistoryText, mapNrZuName);
        } finally {
            // The entity manager comes from a provider for this request and is closed here, also
            // when a lookup fails.
            em.clear();
            em.close();
        }
    }
}
