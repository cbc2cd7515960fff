/*
 * A JPA entity counting how often one text of one IdTextEnum type occurred in the historised
 * events of a label, referring to the label and the text by raw id. The identifying fields are
 * only set by the constructor; count is the one value that changes, starting at 0. The named query
 * fetches all rows of one label.
 */
package de.eldatro.bo;

import de.eldatro.bo.idtext.IdTextEnum;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * Wie oft ein Text einer Art in den historisierten Events eines Labels vorkam.
 */
@Entity
@NamedQuery(name = "EventLabelHistoryText.zuLabel", query = "select h from EventLabelHistoryText h where h.label = :label")
public class EventLabelHistoryText implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    private long label;
    /**
     * Stored by constant name, so renaming an IdTextEnum constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private IdTextEnum type;
    private long textId;
    private int count;

    public EventLabelHistoryText() {
    }

    public EventLabelHistoryText(long label, IdTextEnum type, long textId) {
        this.label = label;
        this.type = type;
        this.textId = textId;
    }

    public Long getId() {
        return id;
    }

    public long getLabel() {
        return label;
    }

    public IdTextEnum getType() {
        return type;
    }

    public long getTextId() {
        return textId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
