/*
 * Immutable, serializable settings for loading options and history. They name a forward and a
 * backward history query, a text query, a result limit and two flags; the caller picks the history
 * query by direction through getHistoryQuery.
 */
package de.eldatro.ui.shared;

import java.io.Serializable;

/**
 * Filter fuer Auswahllisten und die History: welche Named Queries mit welchen Grenzen.
 */
public class OptionFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String historyQuery;
    private final String historyQueryZurueck;
    private final String textQuery;
    private final int limit;
    private final boolean strictLike;
    private final boolean hatId;

    public OptionFilter(String historyQuery, String historyQueryZurueck, String textQuery, int limit, boolean strictLike, boolean hatId) {
        this.historyQuery = historyQuery;
        this.historyQueryZurueck = historyQueryZurueck;
        this.textQuery = textQuery;
        this.limit = limit;
        this.strictLike = strictLike;
        this.hatId = hatId;
    }

    /**
     * Returns historyQueryZurueck when istZurueck is true, otherwise historyQuery; either may be
     * null if constructed that way.
     */
    public String getHistoryQuery(boolean istZurueck) {
        return istZurueck ? historyQueryZurueck : historyQuery;
    }

    public String getTextQuery() {
        return textQuery;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isStrictLike() {
        return strictLike;
    }

    public boolean hatId() {
        return hatId;
    }
}
