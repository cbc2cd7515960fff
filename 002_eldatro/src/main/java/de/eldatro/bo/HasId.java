/*
 * A common accessor for an entity's id, typed per entity.
 */
package de.eldatro.bo;

public interface HasId<T> {

    T getId();
}
