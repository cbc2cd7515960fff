/*
 * Turns each queued appender event into a LogEventString and hands it to the database save queue.
 * The consumer thread pool, the size argument and the tuner list are fixed at construction.
 * consume builds the record from the event's level, date and class name plus the sender's
 * instance, identification and hostname. It then passes the record through every tuner in list
 * order, where each tuner may return a replacement, before enqueuing the final result.
 */
package de.eldatro.queue.parser;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.LogEventString;
import de.eldatro.queue.AbstractConsumerSingleQueue;
import de.eldatro.queue.dbsave.DbSaveQueue;
import de.eldatro.thread.QueueConsumerThreadPool;
import de.eldatro.tuner.IEventTuner;
import de.eldatro.tuner.TunerDefinition;
import de.eldatro.ui.shared.ErrorLevelEnum;

import java.util.List;

import org.apache.log4j.Logger;

@Singleton
public class EventQueueLemaLoggingEvent extends AbstractConsumerSingleQueue<InternalEvent<LemaLoggingEvent>> {
    private static final Logger  log = Logger.getLogger(EventQueueLemaLoggingEvent.class);
    private final DbSaveQueue    dbSaveQueue;
    private final List<IEventTuner> tuner;

    @Inject
    public EventQueueLemaLoggingEvent(final QueueConsumerThreadPool exec, final DbSaveQueue dbSaveQueue, final TunerDefinition definition) {

        super(exec, log, 100000);
        this.dbSaveQueue = dbSaveQueue;
        tuner = definition.getTuner();
    }

    @Override
    public void consume(final InternalEvent<LemaLoggingEvent> re) {

        final LemaLoggingEvent event = re.getEvent();
        final AnwendungInstanz instanz = re.getInstanz();
        final String className = event.getClassName();
        int level = event.getLevel();
        LogEventString pe = LogEventString.create(ErrorLevelEnum.get(level), event.getDatum(), className, instanz.getId(), re.getIdentifikation()
                .getAnwendung(), re.getIdentifikation().getUmgebung(), re.getIdentifikation().getApplikationVersion(), re.getHostname());
        pe.setInstanzSenderNr(re.getNr());
        pe.setValidateLabel(instanz);
        // Order matters here: each tuner sees the record as returned by the one before it.
        for (IEventTuner t : tuner) {
            pe =t.tune(event,pe);
        }
        dbSaveQueue.enque(pe);
    }
}
