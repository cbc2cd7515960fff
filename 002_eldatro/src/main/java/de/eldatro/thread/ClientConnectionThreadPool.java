/*
 * Singleton cancelable pool whose tasks must be ClientReaderConnectionTask instances, with threads
 * named pool-client-connection-thread-N.
 */
package de.eldatro.thread;

import com.google.inject.Singleton;

import de.eldatro.net.ClientReaderConnectionTask;

@Singleton
public final class ClientConnectionThreadPool extends CancelableThreadPool<ClientReaderConnectionTask> {

    public ClientConnectionThreadPool() {

        super(ClientReaderConnectionTask.class, "client-connection");
    }

}
