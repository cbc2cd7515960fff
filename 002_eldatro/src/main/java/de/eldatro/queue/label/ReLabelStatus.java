/*
 * Immutable pairing of a relabel state with the token of the request it belongs to; a state change
 * builds a new instance rather than altering this one.
 */
package de.eldatro.queue.label;

import de.eldatro.transfer.to.ReLabelToken;

public class ReLabelStatus {

    public static enum State {
        Frei,
        Locked,
        Simulating,
        Simulated,
        Finalizing, ;
    }

    private final State          state;
    private final ReLabelToken   token;

    @Override
    public String toString() {
        return "ReLabelStatus [state=" + state + ", token=" + token + "]";
    }

    public State getState() {

        return state;
    }

    public ReLabelToken getToken() {

        return token;
    }

    public ReLabelStatus(final State state, final ReLabelToken token) {

        super();
        this.state = state;
        this.token = token;
    }

    /**
     * Moves to a new state while keeping the token of the given status; a null status throws
     * NullPointerException.
     */
    public ReLabelStatus(final State state, final ReLabelStatus status) {

        super();
        this.state = state;
        this.token = status.token;
    }

    /**
     * A null argument never matches, whatever token this status holds.
     */
    public boolean matches(final ReLabelToken token) {

        return token != null && token.equals(this.token);
    }

}
