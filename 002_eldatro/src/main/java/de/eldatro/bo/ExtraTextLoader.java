package de.eldatro.bo;

import javax.persistence.EntityManager;

/**
 * Laedt lange Texte (MeldungLang) nach Id.
 */
public interface ExtraTextLoader {

    MeldungLang find(long id);

    /**
     * This is the same lookup, using the entity manager passed in by the caller.
     */
    MeldungLang find(EntityManager em, long id);
}
