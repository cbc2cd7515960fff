package de.eldatro.queue.parser;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.LogEventString;
import de.eldatro.filter.IEventTuner;
import de.eldatro.filter.TunerDefinition;
import de.eldatro.queue.AbstractConsumerSingleQueue;
import de.eldatro.queue.dbsave.DbSaveQueue;
import de.eldatro.thread.QueueConsumerThreadPool;
import de.eldatro.ui.shared.ErrorLevelEnum;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Holt sich die "riesen" Queue, also das Event VOM Socket.
 */
@Singleton
public class EventQueue extends AbstractConsumerSingleQueue<InternalEvent<LoggingEvent>> {
	private static final Logger log = Logger.getLogger(EventQueue.class);
	/**
	 * Queue der zu Schreibenden ("normalen") Events.
	 */
	private final DbSaveQueue dbSaveQueue;
	private final List<IEventTuner> tuner;

	@Inject
	public EventQueue(QueueConsumerThreadPool exec, DbSaveQueue dbSaveQueue,
			TunerDefinition definition) {
		// 100000 is the capacity handed to the base queue, ten times the per-connection sender
		// queue, since this one gathers events from every socket.
		super(exec, log, 100000);
		this.dbSaveQueue = dbSaveQueue;
		tuner = definition.getTuner();
	}

	/**
	 * Konsumiert den Log4J Event. Der Consumer nimmt das Event vom Stapel und
	 * Konvertiert es zu einem "lesbaren"/textuellen "LogEvent".
	 * Als letztes, wird das Event noch an die "Datenbank Schreib" Queue weitergegeben.
	 */
	@Override
	public void consume(InternalEvent<LoggingEvent> re) {
		LoggingEvent event = re.getEvent();
		AnwendungInstanz instanz = re.getInstanz();
		String klasse = getKlasse(event);
		int level = event.getLevel().toInt();
		// The level is read once and reused both for the enum and for the label threshold below,
		// so both agree on the same numeric log4j level.
		LogEventString pe = LogEventString.create(ErrorLevelEnum.get(level), event.timeStamp, klasse,
				 instanz.getId(), re.getIdentifikation().getAnwendung(), re.getIdentifikation().getUmgebung(),
				re.getIdentifikation().getApplikationVersion(), re.getHostname());
		pe.setInstanzSenderNr(re.getNr());
		// Labels are validated only when the application has the generator switched on and the
		// event level reaches its minimum; e.g. minimum 40000 accepts ERROR (40000) but not WARN
		// (30000).
		pe.setValidateLabel((instanz.getAnwendung().isLabelGeneratorActive())
				&& (level >= instanz.getAnwendung().getLabelGeneratorMinimumLevel()));
		// Tuners run in list order and each receives the previous tuner's result, so a tuner may
		// replace the event object; the last one decides what is stored.
		for (IEventTuner t : tuner) {
			pe = t.tune(event, pe);
		}
		// Forwarding happens after tuning, so the save queue only ever sees the final tuned event.
		dbSaveQueue.enque(pe);
	}

	/**
	 * if (className.equals("?")) --> gibt es leider. Dann wird der Loggername
	 * verwendet.
	 */
	private String getKlasse(LoggingEvent event) {
		String className = event.getLocationInformation().getClassName();

		// Location info yields "?" when the caller class is unknown; the logger name is used
		// instead so the class column is never just "?".
		if ("?".equals(className)) {
			className = event.getLoggerName();
		}
		return className;
	}
}
