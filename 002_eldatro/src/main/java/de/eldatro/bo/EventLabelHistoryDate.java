/*
 * A JPA entity counting the historised events of one label per year, week and instance; the label
 * and instance are stored as raw numbers, not entity references. The constructor fixes this
 * bucket, and only count can change afterwards. The named query loads all buckets of one label id.
 */
package de.eldatro.bo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * Anzahl historisierter Events eines Labels je Jahr, Woche und Instanz.
 */
@Entity
@NamedQuery(name = "EventLabelHistoryDate.zuLabel", query = "select h from EventLabelHistoryDate h where h.label = :label")
public class EventLabelHistoryDate implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    private long label;
    private int year;
    private int week;
    private int instance;
    /**
     * Starts at 0 because the constructor leaves it unset; callers raise it with setCount.
     */
    private int count;

    public EventLabelHistoryDate() {
    }

    public EventLabelHistoryDate(long label, int year, int week, int instance) {
        this.label = label;
        this.year = year;
        this.week = week;
        this.instance = instance;
    }

    public Long getId() {
        return id;
    }

    public long getLabel() {
        return label;
    }

    public int getYear() {
        return year;
    }

    public int getWeek() {
        return week;
    }

    public int getInstance() {
        return instance;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
