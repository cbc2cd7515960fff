/*
 * Response to a delete: done reports whether the object was deleted, and message carries the
 * reason when it was not; both are fixed at construction.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.ResponseContainer;

/**
 * Antwort: ob geloescht wurde, sonst der Grund.
 */
public class DeleteBoResponse extends ResponseContainer {
    private static final long serialVersionUID = 1L;

    private final boolean done;
    private final String message;

    public DeleteBoResponse(boolean done, String message) {
        this.done = done;
        this.message = message;
    }

    public boolean isDone() {
        return done;
    }

    public String getMessage() {
        return message;
    }
}
