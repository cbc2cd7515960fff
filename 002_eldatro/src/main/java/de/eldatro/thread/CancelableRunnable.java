package de.eldatro.thread;

/**
 * Eine Runnable, welche beendet werden kann.
 */
public interface CancelableRunnable extends Runnable {
	/**
	 * Bricht den Thread ab (wenn er lange läuft).
	 */
	void cancel();

	/**
	 * Prüft ob eventuell ein Blocking/Hanging vorliegt und der Prozess beendet
	 * werden muss (Vermutung).
	 */
	void cancelIfNecessary();

	/**
	 * Ist die Schleife terminiert, oder ist sie noch am Laufen?
	 * 
	 * @return <code>true</code>: terminiert. Ansonsten: <code>false</code>
	 *         (läuft noch).
	 */
	boolean isTerminated();

}
