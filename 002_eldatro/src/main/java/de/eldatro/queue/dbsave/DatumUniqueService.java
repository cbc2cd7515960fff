package de.eldatro.queue.dbsave;

import com.google.inject.Singleton;

import de.eldatro.bo.LogEventString;
import de.eldatro.ui.shared.DatumUniqueUtil;

import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

/**
 * Der Service liefert beim ConnectionThread die fortlaufende Nummer, falls
 * Datum sich doppelt
 */
@Singleton
public class DatumUniqueService {
    // Merke zu <Instanz + ReportingDatum = Ort> die aktuelle Anzahl an
    // LogEvents -> ist schneller
    // als immer Datenbank abzufragen
    private final ConcurrentHashMap<Integer, ConcurrentHashMap<Long, Integer>> counterDate =
            new ConcurrentHashMap<>();
    // 12 Stunden in Millisekunden
    private final static long DIFF = 43200000L;

    /**
     * Returns the current per-date number and stores number + 1 for the next caller. ladeCounts
     * must have loaded this instanz and datum first, or the lookup or the unboxing of nr fails.
     */
    public int getCount(final int instanz, final long datum) {
        // get and put are separate steps, not one atomic update, so callers must not run
        // concurrently for the same instanz and datum.
        Integer nr = counterDate.get(instanz).get(datum);

        // Wert in der Cache hochschreiben wg. nachfolgenden Anwendern
        counterDate.get(instanz).put(datum, nr + 1); // zur naechsten counter
        // updaten

        // zurueckgeben der aktuellen Nummer
        return nr;

    }

    /**
     * Lade fuer die relevanten LogEventStrings die aktuelle Anzahl an LogEvents in
     * den Counter
     *
     * @param list
     *            - die LogEvents
     * @param em
     *            - der EntityManager
     */
    public void ladeCounts(final List<LogEventString> list, final EntityManager em) {
        // Schaue alle Instanzen und Datum der neuen Events an
        for (LogEventString logEventString : list) {
            Integer instanz = logEventString.getInstanz();
            long datum = logEventString.getDatum();

            // alloziere den CounterMap - wenn nicht da
            if (!counterDate.containsKey(instanz)) {
                // putIfAbsent keeps the map created by whichever thread wins, so the following get
                // always returns that shared map.
                counterDate.putIfAbsent(instanz, new ConcurrentHashMap<Long, Integer>());
            }

            ConcurrentHashMap<Long, Integer> times = counterDate.get(instanz);
            // Counter noch nicht gefuellt?
            if (!times.containsKey(datum)) {
                // ansonsten lies die aktuelle Anzahl an LogEvents
                Integer count = ladeCount(logEventString, em);

                // hinterlege im Counter
                times.putIfAbsent(datum, count);
            }
            // .. ansonsten ist alles noch im Cache!
        }

    }

    /**
     * Lade die LogEvents eines Datums von der DB
     */
    public Integer ladeCount(final LogEventString toCreate, final EntityManager em) {
        // Betrachte nur instanz + reportingdatum
        Query instanzDatum = em.createNamedQuery("LogEvent.countInstanzDatum");
        instanzDatum.setParameter("instanzId", toCreate.getInstanz());

        // The count covers the range from createDatumUniqueMin to createDatumUniqueMax around the
        // event date, not only the exact value.
        long begin = DatumUniqueUtil.createDatumUniqueMin(toCreate.getDatum());
        long ende = DatumUniqueUtil.createDatumUniqueMax(toCreate.getDatum());
        instanzDatum.setParameter("datumUniqueBegin", begin);
        instanzDatum.setParameter("datumUniqueEnd", ende);
        Integer count = 0;
        try {
            // COUNT returns a Long, which is narrowed to int here.
            Integer countNeu = ((Long) instanzDatum.getSingleResult()).intValue();
            if (countNeu != null) {
                count = countNeu;
            }
        } catch (NoResultException ne) {
            // is 1st ...
        } catch (NonUniqueResultException ne) { // NOSONAR
            // is nicht vorgesehen im Query
        }
        return count;
    }

    /**
     * Drops cached counts whose date is older than 12 hours. Iterating a ConcurrentHashMap while
     * removing from it does not throw. The outer per-instanz maps are kept even when they become
     * empty.
     */
    public void cleanupOldCounts() {
        Set<Entry<Integer, ConcurrentHashMap<Long, Integer>>> entrySet = counterDate.entrySet();
        for (Entry<Integer, ConcurrentHashMap<Long, Integer>> entry : entrySet) {
            ConcurrentHashMap<Long, Integer> zeitZuCount = entry.getValue();
            Set<Entry<Long, Integer>> zeitZuCountSet = zeitZuCount.entrySet();
            for (Entry<Long, Integer> element : zeitZuCountSet) {
                long zeit = element.getKey();
                if (istOld(zeit)) {
                    zeitZuCount.remove(element.getKey());
                }
            }
        }
    }

    public static boolean istOld(final long datum) {
        // Example: with now = 50,000,000 ms, any datum below 6,800,000 counts as old.
        return datum < System.currentTimeMillis() - DIFF;
    }

}
