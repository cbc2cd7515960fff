/*
 * Collects log events in batches and stores each batch through a LogEventDao taken from the
 * provider. It forwards the label actions that the store returns to the LabelingQueue. The time
 * per event of the most recent batch is kept for getLastTiming.
 */
package de.eldatro.queue.dbsave;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import de.eldatro.bo.LogEventString;
import de.eldatro.dao.LogEventDao;
import de.eldatro.queue.AbstractConsumerDrainQueue;
import de.eldatro.queue.label.LabelAction;
import de.eldatro.queue.label.LabelingQueue;
import de.eldatro.thread.QueueConsumerThreadPool;

import java.util.List;

import org.apache.log4j.Logger;

@Singleton
public class DbSaveQueue extends AbstractConsumerDrainQueue<LogEventString> {
	private final LabelingQueue labeler;
	private final Provider<LogEventDao> providerLogEventDao;
	private static final Logger log = Logger.getLogger(DbSaveQueue.class);
	private int lastTiming; // in microseconds per event
	
	@Inject
	public DbSaveQueue(QueueConsumerThreadPool exec,
			final LabelingQueue labeler,
			Provider<LogEventDao> providerLogEventDao) {
		super(exec, log, 100000, 100); // Stopp bei 100.000 Elementen im Speicher
		this.labeler = labeler;
		this.providerLogEventDao = providerLogEventDao;
	}

	@Override
	public void consume(List<LogEventString> pe) {
		long nanoTime = System.nanoTime();
		LogEventDao dao = providerLogEventDao.get();
		List<LabelAction> list = dao.create(pe);
		
		// Batches that yield no label actions are not handed on, so the labeling queue never
		// receives an empty list.
		if(!list.isEmpty()) {
			labeler.enque(list);
		}

		// Elapsed nanoseconds are divided by the batch size and then by 1000, both as integer
		// divisions: 50 events taking 5,000,000 ns give 100,000 ns per event, which is 100
		// microseconds.
		lastTiming = (int) ((System.nanoTime()-nanoTime)/pe.size()/1000);
	}

	public int getLastTiming() {
		return lastTiming;
	}
}
