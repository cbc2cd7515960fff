/*
 * Builds a SenderQueue for a given socket, which fills the constructor's @Assisted parameter.
 */
package de.eldatro.queue.sender;

import de.eldatro.net.SocketFassade;

public interface SenderQueueFactory {

	SenderQueue create(SocketFassade fassade);
}
