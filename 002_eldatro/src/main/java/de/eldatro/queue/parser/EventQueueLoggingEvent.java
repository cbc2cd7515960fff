/*
 * Converts queued log4j LoggingEvents into LogEventString records for the database save queue,
 * following the same steps as EventQueueLemaLoggingEvent. The level comes from the log4j Level's
 * integer value and the time from the event's timestamp field. The record is then stamped with the
 * sender number and instance label, passed through each tuner in order, with each one allowed to
 * replace it, and enqueued.
 */
package de.eldatro.queue.parser;

import com.google.inject.Inject;
import com.google.inject.Singleton;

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
import org.apache.log4j.spi.LoggingEvent;

@Singleton
public class EventQueueLoggingEvent extends AbstractConsumerSingleQueue<InternalEvent<LoggingEvent>> {
    private static final Logger  log = Logger.getLogger(EventQueueLoggingEvent.class);
    private final DbSaveQueue dbSaveQueue;
    private final List<IEventTuner> tuner;
    @Inject
    public EventQueueLoggingEvent(final QueueConsumerThreadPool exec, final DbSaveQueue dbSaveQueue, final TunerDefinition definition) {

        super(exec, log, 100000);
        this.dbSaveQueue = dbSaveQueue;
        tuner = definition.getTuner();
    }

    @Override
    public void consume(final InternalEvent<LoggingEvent> re) {

        final LoggingEvent event = re.getEvent();
        final AnwendungInstanz instanz = re.getInstanz();
        final String className = getKlasse(event);
        int level = event.getLevel().toInt();
        LogEventString pe = LogEventString.create(ErrorLevelEnum.get(level), event.timeStamp, className, instanz.getId(), re.getIdentifikation()
                .getAnwendung(), re.getIdentifikation().getUmgebung(), re.getIdentifikation().getApplikationVersion(), re.getHostname());
        pe.setInstanzSenderNr(re.getNr());
        pe.setValidateLabel(instanz);
        for (IEventTuner t : tuner) {
            pe =t.tune(event,pe);
        }
        dbSaveQueue.enque(pe);
    }

    /**
     * log4j reports "?" as the class name when location information is not available, so the
     * logger name is used instead; otherwise the caller's class name is kept.
     */
    private String getKlasse(final LoggingEvent event) {

        if ("?".equals(event.getLocationInformation().getClassName())) {
            return event.getLoggerName();
        }
        return event.getLocationInformation().getClassName();

    }
}
