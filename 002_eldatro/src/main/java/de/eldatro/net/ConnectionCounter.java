/*
 * Hands out connection numbers per key, the key being the identification's short string. Each key
 * counts up from 1, and numbers given back through returnCount are reused before that key's
 * counter grows further. A separate master counter is independent of all keys. State is held only
 * in concurrent maps and atomic integers.
 */
package de.eldatro.net;

import com.google.inject.Singleton;

import de.eldatro.appender.Identifikation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

@Singleton
public class ConnectionCounter {

    private static final Logger log = Logger.getLogger(ConnectionCounter.class);

    private final ConcurrentHashMap<String, AtomicInteger> counter = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<Integer>> free = new ConcurrentHashMap<>();

    private final AtomicInteger masterCount = new AtomicInteger(0);

    public int getCount(Identifikation identifikation) {
        if (identifikation == null) {
            throw new NullPointerException();
        }

        String stringKurz = identifikation.toStringKurz();
        // putIfAbsent lets exactly one caller per key create the counter and receive 1. Example:
        // calls give 1, then 2; after returnCount(id, 1) the next call gives 1 again, and the one
        // after that gives 3.
        AtomicInteger old = counter.putIfAbsent(stringKurz, new AtomicInteger(1));
        if (old == null) {
            return 1;
        }

        ConcurrentLinkedQueue<Integer> queue = free.get(stringKurz);
        if (queue != null) {
            Integer poll = queue.poll();
            if (poll != null) {
                return poll;
            }
        }

        return old.incrementAndGet();
    }

    public int incMasterCount() {
        return masterCount.incrementAndGet();
    }

    public void returnCount(Identifikation identifikation, int instanzConnectNr) {
        if (identifikation == null) {
            return;
        }

        String stringKurz = identifikation.toStringKurz();
        free.putIfAbsent(stringKurz, new ConcurrentLinkedQueue<Integer>());
        free.get(stringKurz).add(instanzConnectNr);

    }

}
