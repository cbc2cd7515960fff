/*
 * Producer-side contract: add products singly, as varargs or as a collection, and read the size.
 */
package de.eldatro.queue;

import de.eldatro.thread.CancelableRunnable;

import java.util.Collection;

public interface ConsumerQueue<P> extends CancelableRunnable {

	void enque(P ... products);

	void enque(P product);

	void enque(Collection<P> products);

	int size();

}
