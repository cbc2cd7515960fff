/*
 * Index of labels by id, for lookups on the client side.
 */
package de.eldatro.transfer.store;

import de.eldatro.bo.EventLabel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Labels nach Id, fuer den Client.
 */
public class EventLabelStore implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<Long, EventLabel> labels = new HashMap<>();

    public void add(EventLabel label) {
        // A label whose id is already present replaces the earlier one; get returns null for an
        // unknown id.
        labels.put(label.getId(), label);
    }

    public EventLabel get(Long id) {
        return labels.get(id);
    }
}
