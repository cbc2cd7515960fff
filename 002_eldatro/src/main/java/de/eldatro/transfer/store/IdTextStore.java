package de.eldatro.transfer.store;

import de.eldatro.bo.EventLabelHistoryText;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdText;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Die Texte zu den Ids, die der Client anzeigt, je IdTextEnum.
 */
public class IdTextStore implements Serializable {
    private static final long serialVersionUID = 1L;

    // Ids einheitlich als Long
    private final EnumMap<IdTextEnum, HashMap<Long, String>> texte = new EnumMap<>(IdTextEnum.class);

    /**
     * Holt die Texte aller Ids der Events.
     */
    public void resolve(List<LogEvent> events, IdTextCache cache, EntityManager em) {
        for (LogEvent event : events) {
            for (IdTextEnum type : IdTextEnum.values()) {
                // Every IdTextEnum type is tried on each event. Types for which the event has no
                // id are skipped.
                Number id = event.getId(type);
                if (id != null) {
                    put(type, id, cache.get(type, id, em));
                }
            }
        }
    }

    /**
     * Holt die Texte der Texthistorie eines Labels.
     */
    public void resolve(List<EventLabelHistoryText> historie, IdTextCache cache) {
        for (EventLabelHistoryText text : historie) {
            // This overload resolves through the cache without an EntityManager.
            put(text.getType(), text.getTextId(), cache.get(text.getType(), text.getTextId()));
        }
    }

    private void put(IdTextEnum type, Number id, IdText<?> text) {
        // Ids without a text are not stored, so getText returns null for them.
        if (text != null) {
            // Using longValue makes an Integer 7 and a Long 7 hit the same entry. Without it, a
            // lookup with the other number type would miss.
            texte.computeIfAbsent(type, t -> new HashMap<>()).put(id.longValue(), text.getText());
        }
    }

    /**
     * Der Text, oder null wenn nicht geladen.
     */
    public String getText(IdTextEnum type, Number id) {
        HashMap<Long, String> map = texte.get(type);
        return map == null || id == null ? null : map.get(id.longValue());
    }
}
