/*
 * Response holding the loaded business objects as a list typed by T; the list reference is stored
 * without copying.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.ResponseContainer;

import java.util.List;

/**
 * Antwort: die geladenen Business-Objekte.
 */
public class BosLadenResponse<T> extends ResponseContainer {
    private static final long serialVersionUID = 1L;

    private final List<T> list;

    public BosLadenResponse(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }
}
