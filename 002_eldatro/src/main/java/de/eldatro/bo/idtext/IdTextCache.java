/*
 * Caches IdText entities per text type and id, loading a missing one by primary key through JPA
 * and counting hits and misses per type. The constructor creates a concurrent map and two counters
 * for every type, and the EnumMaps are never changed afterwards, so lookups need no further
 * locking. Callers inside a transaction pass their own EntityManager; others let the cache open
 * and close one.
 */
package de.eldatro.bo.idtext;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.EnumMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;

/**
 * Texte je Textart und Id; ein Fehlzugriff laedt den Text aus der DB.
 */
@Singleton
public class IdTextCache {
    private final Provider<EntityManager> provEm;
    private final EnumMap<IdTextEnum, ConcurrentHashMap<Number, IdText<?>>> texte = new EnumMap<>(IdTextEnum.class);
    private final EnumMap<IdTextEnum, AtomicInteger> hits = new EnumMap<>(IdTextEnum.class);
    private final EnumMap<IdTextEnum, AtomicInteger> misses = new EnumMap<>(IdTextEnum.class);

    @Inject
    public IdTextCache(Provider<EntityManager> provEm) {
        this.provEm = provEm;
        // Filling every type up front means get, size and the counters never find a missing map
        // for a valid type.
        for (IdTextEnum e : IdTextEnum.values()) {
            texte.put(e, new ConcurrentHashMap<Number, IdText<?>>());
            hits.put(e, new AtomicInteger());
            misses.put(e, new AtomicInteger());
        }
    }

    public IdText<?> get(IdTextEnum type, Number id) {
        return get(type, id, null);
    }

    /**
     * Mit em == null oeffnet der Cache beim Fehlzugriff einen eigenen EntityManager.
     */
    public IdText<?> get(IdTextEnum type, Number id, EntityManager em) {
        if (id == null) {
            return null;
        }
        // Integer- und Long-Ids einheitlich als Schluessel
        id = type.getZero() instanceof Long ? (Number) id.longValue() : (Number) id.intValue();
        IdText<?> text = texte.get(type).get(id);
        if (text != null) {
            hits.get(type).incrementAndGet();
            return text;
        }
        misses.get(type).incrementAndGet();
        // Only an EntityManager opened here is closed again; a caller's stays open for its own
        // transaction.
        EntityManager emLaden = em != null ? em : provEm.get();
        text = emLaden.find(type.getClazz(), id);
        if (em == null) {
            emLaden.close();
        }
        // Absent rows are not cached, so each later lookup of the same missing id counts as a miss
        // and queries again. Two concurrent misses on one id both load it, and the later put
        // replaces the earlier entry.
        if (text != null) {
            texte.get(type).put(id, text);
        }
        return text;
    }

    public int size(IdTextEnum type) {
        return texte.get(type).size();
    }

    public int getHits(IdTextEnum type) {
        return hits.get(type).get();
    }

    public int getMisses(IdTextEnum type) {
        return misses.get(type).get();
    }

    /**
     * Empties the texts only; hit and miss counters keep their totals.
     */
    public void clear() {
        for (IdTextEnum e : IdTextEnum.values()) {
            texte.get(e).clear();
        }
    }
}
