package de.eldatro.queue.sender;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import de.eldatro.net.SocketFassade;
import de.eldatro.queue.AbstractConsumerSingleQueue;
import de.eldatro.thread.QueueConsumerThreadPool;

import org.apache.log4j.Logger;

/**
 * Sendet die Objekte der Queue über den Socket an den Client.
 */
public class SenderQueue extends AbstractConsumerSingleQueue<Object> {
	private static final Logger log = Logger.getLogger(SenderQueue.class);
	private final SocketFassade socket;

	@Inject
	public SenderQueue(@Assisted SocketFassade socket, QueueConsumerThreadPool exec) {
		// 10000 is the capacity of this per-connection queue.
		super(exec, log, 10000);
		this.socket = socket;
	}

	/**
	 * Schreibt das Objekt auf den Socket; bei einem Fehler wird die Verbindung geschlossen.
	 */
	@Override
	public void consume(Object product) {
		// Any failure while writing closes the socket instead of rethrowing, so the consumer
		// thread keeps running and later objects are written to the closed socket.
		try {
			socket.writeObject(product);
		} catch (Exception e) {
			log.error("Fehler beim Senden, beende Verbindung", e);
			socket.close();
		}
	}

}
