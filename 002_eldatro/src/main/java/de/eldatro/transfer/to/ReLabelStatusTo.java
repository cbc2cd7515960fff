/*
 * Immutable, serializable status value that the client receives for a relabel token. It carries
 * one of the enum states, a message text and, optionally, a SerializableThrowable; the
 * two-argument constructor delegates with a null exception.
 */
package de.eldatro.transfer.to;

import de.eldatro.transfer.SerializableThrowable;

import java.io.Serializable;

/**
 * Status eines Relabel-Tokens fuer den Client: Zustand, Meldungen, ggf. der Fehler.
 */
public class ReLabelStatusTo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Zustaende, die der ReLabelService einem Token gibt.
     */
    public enum ReLabelStatusToState {
        created,
        released,
        simulating,
        simulation_complete,
        simulation_error,
        commiting,
        commit_complete,
        commit_error,
        error
    }

    private final ReLabelStatusToState state;
    private final String message;
    /**
     * Null unless the three-argument constructor was given a throwable.
     */
    private final SerializableThrowable exception;

    public ReLabelStatusTo(ReLabelStatusToState state, String message) {
        this(state, message, null);
    }

    public ReLabelStatusTo(ReLabelStatusToState state, String message, SerializableThrowable exception) {
        this.state = state;
        this.message = message;
        this.exception = exception;
    }

    public ReLabelStatusToState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public SerializableThrowable getException() {
        return exception;
    }
}
