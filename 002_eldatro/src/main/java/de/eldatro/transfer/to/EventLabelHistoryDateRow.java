package de.eldatro.transfer.to;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Zeile der Wochentabelle eines Labels: Anzahl je Instanz in einer Woche, oder als Master-Zeile
 * die Summe ueber den ganzen Bereich.
 */
public class EventLabelHistoryDateRow implements Serializable, Comparable<EventLabelHistoryDateRow> {
    private static final long serialVersionUID = 1L;

    private final boolean master;
    // Woche der Zeile; beim Master der Beginn des Bereichs
    private final int year;
    private final int week;
    // beim Master das Ende des Bereichs, sonst gleich year/week
    private final int yearMax;
    private final int weekMax;
    private final HashMap<Integer, Integer> counts = new HashMap<>();
    /**
     * Neither constructor sets this, so it stays null until setMapNrZuInstanz is called.
     */
    private HashMap<Integer, Integer> mapNrZuInstanz;

    /**
     * Zeile einer Woche.
     */
    public EventLabelHistoryDateRow(int year, int week) {
        this.master = false;
        this.year = year;
        this.week = week;
        this.yearMax = year;
        this.weekMax = week;
    }

    /**
     * Master-Zeile ueber den Bereich von (yearMin, weekMin) bis (yearMax, weekMax).
     */
    public EventLabelHistoryDateRow(int yearMin, int weekMin, int yearMax, int weekMax) {
        this.master = true;
        this.year = yearMin;
        this.week = weekMin;
        this.yearMax = yearMax;
        this.weekMax = weekMax;
    }

    /**
     * Addiert die Anzahl zur Instanz.
     */
    public void add(Integer instanz, int count) {
        // merge adds to an existing count: add(3, 2) followed by add(3, 5) gives {3=7}.
        counts.merge(instanz, count, Integer::sum);
    }

    /**
     * Instanz-Id auf Anzahl.
     */
    public Map<Integer, Integer> getCounts() {
        // This is the live map, not a copy.
        return counts;
    }

    /**
     * Spaltennummer (1..N) auf Instanz-Id.
     */
    public HashMap<Integer, Integer> getMapNrZuInstanz() {
        return mapNrZuInstanz;
    }

    public void setMapNrZuInstanz(HashMap<Integer, Integer> mapNrZuInstanz) {
        this.mapNrZuInstanz = mapNrZuInstanz;
    }

    public boolean isMaster() {
        return master;
    }

    public int getYear() {
        return year;
    }

    public int getWeek() {
        return week;
    }

    public int getYearMax() {
        return yearMax;
    }

    public int getWeekMax() {
        return weekMax;
    }

    /**
     * Nach Jahr, dann Woche; die Master-Zeile ist groesser als jede Wochenzeile.
     */
    @Override
    public int compareTo(EventLabelHistoryDateRow other) {
        // Every master row sorts after every week row, whatever their dates.
        if (master != other.master) {
            return master ? 1 : -1;
        }
        // Year 1 week 52 comes before year 2 week 1.
        if (year != other.year) {
            return Integer.compare(year, other.year);
        }
        // Two master rows compare by their start only; yearMax and weekMax play no part in the
        // order.
        return Integer.compare(week, other.week);
    }
}
