/*
 * Static helpers that pack a millisecond date and a per-date counter into one sortable long, and
 * unpack the date again.
 */
package de.eldatro.ui.shared;

import java.util.Date;

/**
 * datumUnique = Datum in Millisekunden * 1000 + laufender Zaehler je Datum (0 bis 999).
 */
public final class DatumUniqueUtil {
    private static final long FAKTOR = 1000L;

    private DatumUniqueUtil() {
    }

    public static long createDatumUnique(long datum, int counter) {
        // Example: datum 1000, counter 5 gives 1000005; the counter must stay within 0 to 999 to
        // stay inside that date's range.
        return datum * FAKTOR + counter;
    }

    public static long createDatumUniqueMin(long datum) {
        return datum * FAKTOR;
    }

    public static long createDatumUniqueMax(long datum) {
        // For datum 1000 the range is 1000000 to 1000999.
        return datum * FAKTOR + FAKTOR - 1;
    }

    public static Date toDate(Long datumUnique) {
        // Integer division drops the counter, e.g. 1000005 becomes date 1000.
        return datumUnique == null ? null : new Date(datumUnique / FAKTOR);
    }
}
