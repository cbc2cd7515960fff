package de.eldatro.transfer;

/**
 * Antwort bei einem Fehler in der Verarbeitung: traegt den Fehler in serialisierbarer Form.
 */
public class ErrorResponseContainer extends ResponseContainer {
    private static final long serialVersionUID = 1L;

    private final SerializableThrowable throwable;

    public ErrorResponseContainer(Throwable throwable) {
        // Only the wrapper is kept and sent. The original Throwable is not stored in this
        // container.
        this.throwable = new SerializableThrowable(throwable);
    }

    public SerializableThrowable getThrowable() {
        return throwable;
    }
}
