/*
 * Reports size, hits and misses of one IdTextCache entry group for monitoring, the group chosen by
 * the key given to setKey. Each getter passes that key to the injected cache, and getName calls
 * name() on it, so a key must be set first.
 */
package de.eldatro.monitoring;

import com.google.inject.Inject;

import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;

public class LemaIdCache implements LemaIdCacheMBean {
    private final IdTextCache cache;
    private IdTextEnum key;

    @Inject
    public LemaIdCache(IdTextCache cache) {
        this.cache = cache;
    }

    public IdTextEnum getKey() {
        return key;
    }

    public void setKey(IdTextEnum key) {
        this.key = key;
    }

    @Override
    public int getSize() {
        return cache.size(key);
    }

    @Override
    public int getHits() {
        return cache.getHits(key);
    }

    @Override
    public int getMisses() {
        return cache.getMisses(key);
    }

    @Override
    public float getRatio() {
        int hits = getHits();
        int misses = getMisses();
        // Example: 3 hits and 1 miss give 3 / 4 = 0.75; with no hits 0 is returned without
        // dividing, so an unused key never divides by zero.
        return hits > 0 ? (float) hits / (hits + misses) : 0;
    }

    @Override
    public String getName() {
        return key.name();
    }

}
