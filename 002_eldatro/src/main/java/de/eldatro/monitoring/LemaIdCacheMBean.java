/*
 * Management view of LemaIdCache: read-only cache figures for one key plus its name.
 */
package de.eldatro.monitoring;

public interface LemaIdCacheMBean {

    int getSize();

    int getHits();

    int getMisses();

    float getRatio();

    String getName();

}
