/*
 * Stores and queries LogEvent rows. create runs a batch in three transactions on one
 * EntityManager. First ladeIds resolves every text field to an id through IdTextDao. Next
 * ladeCounts seeds the static per-instance, per-date counters from the database. Finally the
 * events are persisted with a datumUnique built from their date and the next counter value. The
 * static counterDate map is shared by all objects of this class and trimmed by cleanupOldCounts.
 * Query methods open and close their own EntityManager, while deleteInstance works inside the
 * caller's.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.SessionId;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.queue.label.LabelAction;
import de.eldatro.ui.shared.DatumUniqueUtil;
import de.eldatro.ui.shared.OptionFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class LogEventDao extends AbstractDao
{
	private final static Logger log = Logger.getLogger(LogEventDao.class);
	// Zaehler je Instanz und Datum zur Vergabe von datumUnique
	private final static ConcurrentHashMap<Integer, ConcurrentHashMap<Long, AtomicInteger>> counterDate = new ConcurrentHashMap<Integer, ConcurrentHashMap<Long, AtomicInteger>>();
	private Provider<EntityManager> emProv;
	private IdTextDao idTextDao;
	/**
	 * Six hours in milliseconds; counters for dates older than now minus this are dropped by
	 * cleanupOldCounts.
	 */
	private final static long DIFF = 6L * 60L * 60L * 1000L;
	private final static long DAY_MILLIS = 24L * 60L * 60L * 1000L;

	public LogEventDao()
	{
	}

	@Inject
	public LogEventDao(Provider<EntityManager> emProv, IdTextDao idTextDao)
	{
		this.emProv = emProv;
		this.idTextDao = idTextDao;
	}

	/**
	 * For example, at now = 1,000,000,000 ms, DIFF is 21,600,000, so any datum below 978,400,000
	 * counts as old.
	 */
	public static boolean istOld(long datum)
	{
		return datum < System.currentTimeMillis() - DIFF;
	}

	/**
	 * Finds the SessionId row for the text or persists a new one, within the caller's transaction;
	 * when several rows match, the first one's id is returned.
	 */
	public static long getSessionId(EntityManager em, String sessionId)
	{
		Query query = em.createNamedQuery("SessionId.byText");
		query.setParameter("text", sessionId);
		@SuppressWarnings("unchecked")
		List<SessionId> list = query.getResultList();
		if (list.size() < 1)
		{
			SessionId bo = new SessionId();
			bo.setText(sessionId);
			em.persist(bo);
			return bo.getId();
		}
		else
		{
			return list.get(0).getId();
		}

	}

	public List<LabelAction> create(List<LogEventString> list)
	{
		List<LabelAction> back = new ArrayList<LabelAction>();
		EntityManager em = emProv.get();
		EntityTransaction transaction = em.getTransaction();
		try
		{
			// ladeIds begins and commits its own transaction on this same EntityTransaction, so it
			// must finish before the next begin.
			HashMap<IdTextEnum, HashMap<String, Number>> map = ladeIds(list, em, transaction);
			transaction.begin();
			// The persist loop reads the counterDate entry for each event's instance and date, so
			// those counters are seeded here first.
			ladeCounts(list, em);
			transaction.commit();
			em.clear();

			transaction.begin();
			int i = 0;
			for (LogEventString logEventString : list)
			{

				i++;
				LogEvent e = logEventString.toLogEvent(em, map);
				// getAndIncrement gives each event of one instance and date its own sequence
				// number, so their datumUnique values differ.
				e.setDatumUnique(DatumUniqueUtil.createDatumUnique(e.getDatum(), counterDate.get(e.getInstanz()).get(e.getDatum()).getAndIncrement()));
				em.persist(e);
				if (logEventString.isValidateLabel())
				{
					back.add(new LabelAction(e, logEventString.getAnwendung(), logEventString.getUmgebung()));
				}
				// Flushing every 25 events writes the inserts in chunks while the transaction
				// stays open.
				if (i % 25 == 0)
				{
					em.flush();
				}
			}
			transaction.commit();
			em.clear();
		}
		finally
		{
			// A step that threw leaves its transaction active and it is rolled back here; the ids
			// and counters committed in the earlier transactions remain.
			if (transaction.isActive())
			{
				transaction.rollback();
			}
			em.close();
		}
		return back;
	}

	/**
	 * The count query runs only the first time an instance and date are seen. putIfAbsent keeps a
	 * counter that another thread added between the check and the put, so the query may run twice
	 * but only one counter survives.
	 */
	private void ladeCounts(List<LogEventString> list, EntityManager em)
	{
		for (LogEventString logEventString : list)
		{
			Integer instanz = logEventString.getInstanz();
			if (counterDate.containsKey(instanz) == false)
			{
				counterDate.putIfAbsent(instanz, new ConcurrentHashMap<Long, AtomicInteger>());
			}
			ConcurrentHashMap<Long, AtomicInteger> times = counterDate.get(instanz);
			if (times.containsKey(logEventString.getDatum()) == false)
			{
				Integer count = ladeCount(logEventString, em);
				times.putIfAbsent(logEventString.getDatum(), new AtomicInteger(count));
			}
		}
	}

	/**
	 * Works in two passes. First each distinct non-null text per IdTextEnum is collected with the
	 * type's zero as placeholder. Then each placeholder is replaced with the id from findOrCreate
	 * with create=true. setValue on the entries is allowed during iteration because no keys are
	 * added or removed.
	 */
	private HashMap<IdTextEnum, HashMap<String, Number>> ladeIds(List<LogEventString> list, EntityManager em, EntityTransaction transaction)
	{
		transaction.begin();
		HashMap<IdTextEnum, HashMap<String, Number>> map = new HashMap<IdTextEnum, HashMap<String, Number>>();
		for (IdTextEnum e : IdTextEnum.values())
		{
			map.put(e, new HashMap<String, Number>());
		}
		for (LogEventString le : list)
		{
			for (IdTextEnum e : IdTextEnum.values())
			{
				load(em, map, le.get(e), e);
			}
		}
		for (Map.Entry<IdTextEnum, HashMap<String, Number>> entry : map.entrySet())
		{
			Set<Map.Entry<String, Number>> mapTextId = entry.getValue().entrySet();
			IdTextEnum idEnum = entry.getKey();
			for (Map.Entry<String, Number> toLoad : mapTextId)
			{
				String text = toLoad.getKey();
				toLoad.setValue(idTextDao.findOrCreate(em, text, idEnum, true));
			}
			// Flushes after each type that had texts, so its new rows are written before the next
			// type is resolved.
			if (entry.getValue().size() > 0)
			{
				em.flush();
			}
		}
		em.flush();
		transaction.commit();
		em.clear();
		return map;
	}

	private void load(EntityManager em, HashMap<IdTextEnum, HashMap<String, Number>> map, String text, IdTextEnum type)
	{

		if (text != null)
		{
			HashMap<String, Number> typeMap = map.get(type);
			if (typeMap.containsKey(text) == false)
			{
				typeMap.put(text, type.getZero());
			}
		}
	}

	/**
	 * Counts the instance's events whose datumUnique lies between the minimum and maximum for the
	 * date, and that count becomes the counter's start. For example, with 7 stored events for a
	 * date the next event gets sequence number 7. No result or several results leave the count at
	 * 0.
	 */
	public Integer ladeCount(LogEventString toCreate, EntityManager em)
	{
		Query instanzDatum = em.createNamedQuery("LogEvent.countInstanzDatum");
		instanzDatum.setParameter("instanzId", toCreate.getInstanz());
		long begin = DatumUniqueUtil.createDatumUniqueMin(toCreate.getDatum());
		long ende = DatumUniqueUtil.createDatumUniqueMax(toCreate.getDatum());
		instanzDatum.setParameter("datumUniqueBegin", begin);
		instanzDatum.setParameter("datumUniqueEnd", ende);
		Integer count = 0;
		try
		{
			Integer countNeu = ((Long) instanzDatum.getSingleResult()).intValue();
			if (countNeu != null)
			{
				count = countNeu;
			}
		}
		catch (NoResultException ne)
		{
			// Werte bleiben 0
		}
		catch (NonUniqueResultException ne)
		{
			// Werte bleiben 0
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	public List<LogEvent> ladeZuLabel(int maxFetch, long labelId)
	{
		EntityManager em = emProv.get();
		Query q = em.createNamedQuery("LogEvent.mitEvent");
		q.setParameter("labelId", labelId);
		q.setMaxResults(maxFetch);
		List<LogEvent> resultList = q.getResultList();
		em.close();
		return resultList;
	}

	@SuppressWarnings("unchecked")
	public List<LogEvent> ladeAlleMitLabel()
	{
		EntityManager em = emProv.get();
		Query q = em.createNamedQuery("LogEvent.alleMitLabel");
		List<LogEvent> resultList = q.getResultList();
		em.clear();
		em.close();
		return resultList;
	}

	@SuppressWarnings("unchecked")
	public List<LogEvent> ladeAlleZuInstanzMitMinumumLevel(int instanz, int level)
	{
		EntityManager em = emProv.get();
		Query q = em.createNamedQuery("LogEvent.alleEventsZuInstanzMitLevel");
		q.setParameter("instanzId", instanz);
		q.setParameter("level", level);
		List<LogEvent> resultList = q.getResultList();
		em.clear();
		em.close();
		return resultList;
	}

	@SuppressWarnings("unchecked")
	public List<LogEvent> tail(int instanzId, int elementeInPage, long lastDatumUnique, Integer user)
	{
		EntityManager em = emProv.get();
		// The user-filtered query is chosen only when a user id is given, and only then is the
		// user parameter bound.
		Query q = em.createNamedQuery(user != null ? "LogEvent.tailUser" : "LogEvent.tail");
		q.setParameter("instanzId", instanzId);
		q.setParameter("datumUnique", lastDatumUnique);
		if (user != null)
		{
			q.setParameter("user", user);
		}
		q.setMaxResults(elementeInPage);
		List<LogEvent> resultList = q.getResultList();
		em.close();
		return resultList;
	}

	@SuppressWarnings("unchecked")
	public List<LogEvent> loadHistory(int instanzId, int limit, int offset, OptionFilter option, Integer id, long datumUnique, boolean istZueruck)
	{
		EntityManager em = emProv.get();
		Query q = em.createNamedQuery(option.getHistoryQuery(istZueruck));
		q.setFirstResult(offset);
		q.setMaxResults(limit);
		if (option.hatId())
		{
			q.setParameter("id", id);
		}
		q.setParameter("instanzId", instanzId);
		q.setParameter("datumUnique", datumUnique);
		List<LogEvent> resultList = q.getResultList();
		em.close();
		if (istZueruck)
		{
			Collections.reverse(resultList);
		}
		return resultList;
	}

	public LogEvent find(long id)
	{
		EntityManager em = emProv.get();
		LogEvent find = em.find(LogEvent.class, id);
		em.close();
		return find;
	}

	/**
	 * ConcurrentHashMap iterators allow removing entries during iteration. Only date entries are
	 * removed; an instance's inner map stays even when it becomes empty.
	 */
	public static void cleanupOldCounts()
	{
		for (Map.Entry<Integer, ConcurrentHashMap<Long, AtomicInteger>> entry : counterDate.entrySet())
		{
			ConcurrentHashMap<Long, AtomicInteger> zeitZuCount = entry.getValue();
			for (Map.Entry<Long, AtomicInteger> element : zeitZuCount.entrySet())
			{
				long zeit = element.getKey();
				if (istOld(zeit))
				{
					zeitZuCount.remove(element.getKey());
				}
			}
		}
	}

	public List<LogEvent> load(int instanzId, long von, long bis)
	{
		EntityManager em = emProv.get();
		Query q = em.createNamedQuery("LogEvent.alleZuInstanzDatumVonBis");
		q.setFirstResult(0);
		// At most 65,400 events are returned per call, starting from the first row.
		q.setMaxResults(65400);
		q.setParameter("instanzId", instanzId);
		long createDatumUniqueMin = DatumUniqueUtil.createDatumUniqueMin(von);
		long createDatumUniqueMax = DatumUniqueUtil.createDatumUniqueMax(bis);
		q.setParameter("datumUniqueBegin", createDatumUniqueMin);
		q.setParameter("datumUniqueEnd", createDatumUniqueMax);
		@SuppressWarnings("unchecked")
		List<LogEvent> resultList = q.getResultList();
		em.close();
		return resultList;
	}

	@SuppressWarnings("unchecked")
    public TreeMap<Integer, Aggregation> getCountsEventsGroupByInstanz()
	{
		EntityManager em = emProv.get();
		Query q = em.createNamedQuery("LogEvent.countEventsGroupByInstanz");
		List<Object[]> resultList = q.getResultList();
		em.close();
		TreeMap<Integer, Aggregation> back = new TreeMap<Integer, Aggregation>();
		for (Object[] vo : resultList)
		{
			back.put((Integer) vo[0], new Aggregation(((Long) vo[1]).intValue(), DatumUniqueUtil.toDate((Long) vo[2])));
		}
		return back;
	}

	/**
	 * Immutable pair of an event count and a last event date for one instance.
	 */
	public static class Aggregation
	{
		private final Date lastEvent;
		private final int anzahl;

		public Aggregation(int anzahl, Date lastEvent)
		{
			this.anzahl = anzahl;
			this.lastEvent = lastEvent;
		}

		public Date getLastEvent()
		{
			return lastEvent;
		}

		public int getAnzahl()
		{
			return anzahl;
		}
	}

	/**
	 * The cutoff is now minus days whole days; for days = 30 that is now minus 2,592,000,000 ms.
	 * Events older than the cutoff are deleted unless a bezeventlabellogevent row still references
	 * them.
	 */
	public void deleteOldEvents(AnwendungInstanz instanz, int days)
	{
		EntityManager em = emProv.get();
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		long deleteDate = System.currentTimeMillis() - DAY_MILLIS * days;
		long start = System.nanoTime();
		Query q = em.createNativeQuery("delete from logevent d where d.instanz=" + instanz.getId() + " and d.datumUnique<" + DatumUniqueUtil.createDatumUniqueMax(deleteDate)
				+ " and not exists (select '' from bezeventlabellogevent a where a.idLogEvent=d.id) ");
		int rows;
		try
		{
			rows = q.executeUpdate();
			transaction.commit();
		}
		finally
		{
			if (transaction.isActive())
			{
				transaction.rollback();
			}
			em.close();
		}
		long diff = System.nanoTime() - start;
		log.info("Es wurden zu Instanz [ID=" + instanz.getId() + ", Days=" + instanz.getExpiryDays() + "] " + " vor dem Datum " + new Date(deleteDate) + " " + rows + " Zeilen bereinigt ("
				+ instanz + "). Zeit = " + (diff / 1000 / 1000) + " ms");

	}

	/**
	 * Deletes the relations of the instance's events, then the events. Runs inside the caller's
	 * transaction.
	 */
	public void deleteInstance(EntityManager em, Integer instanz)
	{
		// Relation rows are deleted before the events they reference through idLogEvent; the
		// instance's label history rows go last.
		Query qBez = em.createQuery("delete from BezEventLabelLogEvent b where b.idLogEvent in (select e.id from LogEvent e where e.instanz = :instanz)");
		qBez.setParameter("instanz", instanz);
		int rowsBez = qBez.executeUpdate();
		Query qEvents = em.createQuery("delete from LogEvent e where e.instanz = :instanz");
		qEvents.setParameter("instanz", instanz);
		int rows = qEvents.executeUpdate();
		Query qHistory = em.createQuery("delete from EventLabelHistoryDate h where h.instance = :instanz");
		qHistory.setParameter("instanz", instanz);
		int rowsHistory = qHistory.executeUpdate();
		log.info("Instanz ID=" + instanz + ": " + rows + " Events, " + rowsBez + " Beziehungen und " + rowsHistory + " History-Zeilen geloescht.");
	}
}
