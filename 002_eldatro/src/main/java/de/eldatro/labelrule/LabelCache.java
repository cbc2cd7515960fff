/*
 * Keeps an in-memory index of event labels grouped by application name, pairing each label with a
 * LabelMitIdTextEnum aggregate of the log events assigned to it, plus a map from event id to log
 * event. The constructor calls load, which reads instances, label-event relations, labels and
 * labeled events through the DAOs and rebuilds both structures. addLabel, update and
 * updateByHistory then change them in place. Every read or change of the nested map happens under
 * one shared lock object.
 */
package de.eldatro.labelrule;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.BezEventLabelLogEvent;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.HasId;
import de.eldatro.bo.LogEvent;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.EventLabelDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.guice.BusinessLogicModule;
import de.eldatro.transfer.to.LabelMitIdTextEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

@Singleton
public class LabelCache
{
	
	
	private static final Logger log = Logger.getLogger(LabelCache.class);
	
	
	/**
	 * Application name to label to its aggregate; the inner map is keyed by EventLabel, so lookups
	 * depend on EventLabel equality.
	 */
	private final HashMap<String, HashMap<EventLabel, LabelMitIdTextEnum>> cache;
	/**
	 * Event id to event; load swaps in a new map, while addLabel and updateByHistory mutate the
	 * current one.
	 */
	private final AtomicReference<HashMap<Long, LogEvent>> mapLogEventsMitLabel;
	private final EventLabelDao eventLabelDao;
	private final LogEventDao logEventDao;
	private final Object lock;
	private final ApplicationDao applicationDao;
	
	@Inject
	public LabelCache(LogEventDao logEventDao, EventLabelDao eventLabelDao, ApplicationDao applicationDao)
	{
		this.lock = new Object();
		this.cache = new HashMap<>();
		this.mapLogEventsMitLabel = new AtomicReference<>();
		this.logEventDao = logEventDao;
		this.eventLabelDao = eventLabelDao;
		this.applicationDao = applicationDao;
		// Runs the full load during injection, so a freshly built cache is already filled.
		load();
	}
	
	public void load()
	{
		// The DAO reads and map building below run outside the lock, so readers are only blocked
		// while the cache is cleared and refilled.
		List<AnwendungInstanz> alleInstanzen = applicationDao.getAlleInstanzen();
		log.info("Lade Beziehungen...");
		List<BezEventLabelLogEvent> bezAlle = eventLabelDao.ladeBeziehungen();
		log.info("Lade Labels...");
		List<EventLabel> labelAlle = eventLabelDao.ladeAlle();
		log.info("> Lade Events...");
		List<LogEvent> eventAlle = logEventDao.ladeAlleMitLabel();
		log.info("< Lade Events...");
		
		// Instance id to environment id, handed to every aggregate after the relations are
		// processed.
		HashMap<Integer, Integer> instanzUmgebung = new HashMap<Integer, Integer>();
		for (AnwendungInstanz instanz : alleInstanzen)
		{
			instanzUmgebung.put(instanz.getId(), instanz.getUmgebung().getId());
		}
		HashMap<Long, EventLabel> mapIdLabel = buildMap(labelAlle);
		HashMap<Long, LogEvent> mapIdEvent = buildMap(eventAlle);
		synchronized (lock)
		{
			cache.clear();
			for (BezEventLabelLogEvent bez : bezAlle)
			{
				EventLabel eventLabel = mapIdLabel.get(bez.getIdEventLabel());
				LogEvent logEvent = mapIdEvent.get(bez.getIdLogEvent());
				// Relations whose label or event id was not loaded are skipped silently.
				if (logEvent != null && eventLabel != null)
				{
					String anwendung = eventLabel.getAnwendung();
					
					if (!cache.containsKey(anwendung))
					{
						cache.put(anwendung, new HashMap<>());
					}
					HashMap<EventLabel, LabelMitIdTextEnum> labels = cache.get(anwendung);
					
					if (!labels.containsKey(eventLabel))
					{
						labels.put(eventLabel, new LabelMitIdTextEnum(eventLabel));
					}
					LabelMitIdTextEnum labelMitIdTextEnum = labels.get(eventLabel);
					// Bulk loading passes null as environment; environments come from the instance
					// map set a few lines below instead.
					labelMitIdTextEnum.add(logEvent, bez.getIdRule(), null);
				}
			}
			for (Entry<String, HashMap<EventLabel, LabelMitIdTextEnum>> entry : cache.entrySet())
			{
				for (Entry<EventLabel, LabelMitIdTextEnum> innerEntry : entry.getValue().entrySet())
				{
					innerEntry.getValue().setUmgebungen(instanzUmgebung);
				}
			}
			// The whole loaded event map is installed, including events not reached by any kept
			// relation.
			mapLogEventsMitLabel.set(mapIdEvent);
		}
	}
	
	/**
	 * If two items share an id, the later one in the list replaces the earlier.
	 */
	private <T extends HasId<Long>> HashMap<Long, T> buildMap(List<T> labelAlle)
	{
		HashMap<Long, T> mapIdLabel = new HashMap<>();
		for (T label : labelAlle)
		{
			mapIdLabel.put(label.getId(), label);
		}
		return mapIdLabel;
	}
	
	public static void main(String[] args)
	{
		// Builds the cache through the injector, which triggers the constructor's load.
		LabelCache cache = BusinessLogicModule.create(LabelCache.class);
	}
	
	public void addLabel(EventLabel label, LogEvent event, Integer umgebung, int rule)
	{
		synchronized (lock)
		{
			String anwendung = label.getAnwendung();
			
			if (!cache.containsKey(anwendung))
			{
				cache.put(anwendung, new HashMap<>());
			}
			
			HashMap<EventLabel, LabelMitIdTextEnum> innerCache = cache.get(anwendung);
			
			if (!innerCache.containsKey(label))
			{
				innerCache.put(label, new LabelMitIdTextEnum(label));
			}
			LabelMitIdTextEnum labelAggregation = innerCache.get(label);
			// Unlike load, the environment is passed directly per event here.
			labelAggregation.add(event, rule, umgebung);
			
			HashMap<Long, LogEvent> hashMap = mapLogEventsMitLabel.get();
			// Mutates the shared map in place, so the set call below stores the same instance
			// again.
			hashMap.put(event.getId(), event);
			mapLogEventsMitLabel.set(hashMap);
		}
	}
	
	public List<LabelMitIdTextEnum> getAlleLabels(String anwendung)
	{
		synchronized (lock)
		{
			HashMap<EventLabel, LabelMitIdTextEnum> labels = cache.get(anwendung);
			if (labels != null)
			{
				return new ArrayList<LabelMitIdTextEnum>(labels.values());
			}
			return new ArrayList<>();
		}
	}
	
	/**
	 * Returns null both when the application is unknown and when the label has no aggregate.
	 */
	public LabelMitIdTextEnum getAggregation(EventLabel label)
	{
		synchronized (lock)
		{
			HashMap<EventLabel, LabelMitIdTextEnum> labels = cache.get(label.getAnwendung());
			if (labels != null)
			{
				return labels.get(label);
			}
			return null;
		}
	}
	
	/**
	 * Linear scan over all applications and labels; the first label with a matching id wins, and
	 * null means none matched.
	 */
	public EventLabel getLabel(Long id)
	{
		synchronized (lock)
		{
			for (Entry<String, HashMap<EventLabel, LabelMitIdTextEnum>> entry : cache.entrySet())
			{
				HashMap<EventLabel, LabelMitIdTextEnum> labels = entry.getValue();
				if (labels != null)
				{
					for (Entry<EventLabel, LabelMitIdTextEnum> element : labels.entrySet())
					{
						if (element.getKey().getId().equals(id))
						{
							return element.getKey();
						}
					}
				}
			}
		}
		return null;
	}
	
	public EventLabel getLabelZuEvent(Long id)
	{
		// The event's getLabel value is a label id, resolved through getLabel.
		LogEvent logEvent = mapLogEventsMitLabel.get().get(id);
		if (logEvent != null)
		{
			if (logEvent.getLabel() != null)
			{
				return getLabel(logEvent.getLabel());
			}
		}
		return null;
	}
	
	public Integer getRuleZuEvent(Long id)
	{
		LogEvent logEvent = mapLogEventsMitLabel.get().get(id);
		if (logEvent != null)
		{
			return logEvent.getRule();
		}
		return null;
	}
	
	public void update(EventLabel bo)
	{
		synchronized (lock)
		{
			HashMap<EventLabel, LabelMitIdTextEnum> hashMap = cache.get(bo.getAnwendung());
			if (hashMap != null && hashMap.containsKey(bo))
			{
				// Removing and re-putting makes the new bo the stored key object; a plain put on
				// an equal key would keep the old key instance.
				LabelMitIdTextEnum labelAggregation = hashMap.remove(bo);
				labelAggregation.setLabel(bo);
				hashMap.put(bo, labelAggregation);
			}
		}
	}
	
	public List<LogEvent> getAlleEventsZuInstanz(AnwendungInstanz anwendungInstanz)
	{
		List<LogEvent>back = new ArrayList<>();
		Integer instanz = anwendungInstanz.getId();
		// The event map is changed in place under the lock, so it is read under the lock too.
		synchronized (lock)
		{
			HashMap<Long, LogEvent> map = mapLogEventsMitLabel.get();
			for ( Entry<Long, LogEvent> entry : map.entrySet())
			{
				LogEvent logevent = entry.getValue();
				// Compares the event's instance with the unboxed id of the given instance.
				if (logevent.getInstanz() == instanz.intValue())
				{
					back.add(logevent);
				}
			}
		}
		return back;
	}
	
	

	
	public int getAnzahlLogEvents()
	{
		return mapLogEventsMitLabel.get().size();
	}

	/**
	 * Sums the label counts of all applications, e.g. two applications with 3 and 4 labels give 7.
	 */
	public int getAnzahlLabels() 
	{
		int back = 0; 
		
		synchronized (lock)
		{
			for (Entry<String, HashMap<EventLabel, LabelMitIdTextEnum>> entry : cache.entrySet())
			{
				back = back + entry.getValue().size();
			}
		}
		
		return back;
	}
	
	public ArrayList<String> getAlleAnwendungen() 
	{
		ArrayList<String> back = null; 
		synchronized (lock)
		{
			// Copies the keys before sorting so the cache's own key set is left untouched.
			back = new ArrayList<String>(cache.keySet());
			Collections.sort(back);
		}
		return back;
	}

	public void updateByHistory(EventLabel label, List<LogEvent> history, Map<Integer, AnwendungInstanz> mapInstanzUmgebung) 
	{
		synchronized (lock)
		{
			String anwendung = label.getAnwendung();
			HashMap<EventLabel, LabelMitIdTextEnum> innerCache = cache.get(anwendung);
			LabelMitIdTextEnum labelAggregation = innerCache.get(label);
			// Drops the history events from the aggregate, using the instance map to resolve
			// environments.
			labelAggregation.remove(history, mapInstanzUmgebung);
			
			HashMap<Long, LogEvent> hashMap = mapLogEventsMitLabel.get();
			for (LogEvent event : history)
			{
				hashMap.remove(event.getId());
			}
			mapLogEventsMitLabel.set(hashMap);
			// Adds the history size to the label's historical count, e.g. 5 existing and 3 removed
			// events give 8.
			label.setHistoricalDataCount(label.getHistoricalDataCount() + history.size()); 
		}
	}
	
}
