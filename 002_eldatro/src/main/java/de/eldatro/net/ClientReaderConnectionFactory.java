package de.eldatro.net;

import de.eldatro.queue.sender.SenderQueue;

/**
 * Factory für ClientReaderConnectionTasks. Wird von Guice bereitgestellt.
 */
public interface ClientReaderConnectionFactory {
    ClientReaderConnectionTask create(SocketFassade socketFassade, SenderQueue senderQueue);
}
