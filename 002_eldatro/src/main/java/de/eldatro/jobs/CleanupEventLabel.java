/*
 * Quartz job, never run twice at once for the same job, that trims oversized labels and deletes
 * stale ones. execute collects the ids of every cached label of every application, then
 * historizeLive moves each oversized label's oldest live events into per-week and per-text count
 * rows and updates the cache, and finally loescheAlteLabels deletes labels whose newest event is
 * too old and reloads the cache. historizeLive is public and guarded by a static lock, so another
 * caller can historize labels without overlapping this job.
 */
package de.eldatro.jobs;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.EventLabelHistoryDate;
import de.eldatro.bo.EventLabelHistoryText;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.config.ServerConfig;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.EventLabelDao;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.transfer.to.LabelMitIdTextEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the oldest live events of large labels into the history tables and deletes labels without
 * recent events.
 */
@DisallowConcurrentExecution
public class CleanupEventLabel implements Job {

    /**
     * 86,400,000 milliseconds; a long, so multiplying by a day count cannot overflow int.
     */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * The labeling queue and the nightly job must not historize the same label at the same time.
     */
    private static final Object LOCK = new Object();

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final LabelCache labelCache;
    private final EventLabelDao eventLabelDao;
    private final ApplicationDao applicationDao;
    private final ServerConfig config;
    private final Provider<EntityManager> provEm;
    /**
     * Read by historizeLive; it is 0 unless set, and execute sets it back to 0, so a value set by
     * another caller lasts only until the next run.
     */
    private int carenzWert;

    @Inject
    public CleanupEventLabel(LabelCache labelCache, EventLabelDao eventLabelDao, ApplicationDao applicationDao,
            ServerConfig config, Provider<EntityManager> provEm) {
        this.labelCache = labelCache;
        this.eventLabelDao = eventLabelDao;
        this.applicationDao = applicationDao;
        this.config = config;
        this.provEm = provEm;
    }

    /**
     * Number of live events a label may have above eventLabelMaximumSize before it is historized.
     */
    public void setCarenzWert(int carenzWert) {
        this.carenzWert = carenzWert;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("Triggered Cleanup Start");
        // No allowance in this run: every label above the maximum is cut straight back to it.
        setCarenzWert(0);
        // Only ids are collected; historizeLive fetches each label again from the cache by id.
        List<Long> labelIds = new ArrayList<>();
        for (String anwendung : labelCache.getAlleAnwendungen()) {
            for (LabelMitIdTextEnum aggregation : labelCache.getAlleLabels(anwendung)) {
                labelIds.add(aggregation.getLabel().getId());
            }
        }
        historizeLive(labelIds);
        loescheAlteLabels();
        log.info("Triggered Cleanup Complete.");
    }

    public void historizeLive(List<Long> labelIds) {
        // Threshold example: maximum 1000 and carenzWert 0 leave a label with 1000 events alone;
        // with 1005 events the five oldest go to history and 1000 stay live.
        int maximum = config.getEventLabelMaximumSize();
        // Built lazily below, at most once per call and only if some label is actually historized.
        Map<Integer, AnwendungInstanz> instanzen = null;
        // The whole loop holds the lock, so reading a label's events, writing its history and
        // updating the cache are never interleaved with another historizeLive call.
        synchronized (LOCK) {
            for (Long id : labelIds) {
                EventLabel label = labelCache.getLabel(id);
                // Copied so that sorting and slicing never touch the cache's own collection.
                List<LogEvent> events = new ArrayList<>(labelCache.getAggregation(label).getEvents());
                if (events.size() > maximum + carenzWert) {
                    // Oldest first; all but the newest 'maximum' events go into history.
                    events.sort(Comparator.comparingLong(LogEvent::getDatumUnique));
                    // Copied out of the subList view so the history list no longer depends on
                    // events.
                    List<LogEvent> history = new ArrayList<>(events.subList(0, events.size() - maximum));
                    // Database first: the cache is updated only after historize has committed, and
                    // if historize throws, the cache is left as it was.
                    historize(label, history);
                    // Instances keyed by id, loaded once and reused for every further label in
                    // this call.
                    if (instanzen == null) {
                        instanzen = new HashMap<>();
                        for (AnwendungInstanz instanz : applicationDao.getAlleInstanzen()) {
                            instanzen.put(instanz.getId(), instanz);
                        }
                    }
                    labelCache.updateByHistory(label, history, instanzen);
                    log.info("Label ID=" + id + ": " + history.size() + " von " + events.size()
                            + " Events historisiert.");
                }
            }
        }
    }

    /**
     * Adds the events to the history rows of the label, drops their relations and raises the
     * stored historicalDataCount, in one transaction.
     */
    private void historize(EventLabel label, List<LogEvent> history) {
        // One EntityManager and transaction per label, so its history rows, relation deletes and
        // count update commit together.
        long labelId = label.getId();
        EntityManager em = provEm.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();

        // Existing week rows of the label, keyed year-week-instance, so each event below adds to a
        // row instead of inserting a duplicate.
        Query qDate = em.createNamedQuery("EventLabelHistoryDate.zuLabel");
        qDate.setParameter("label", labelId);
        HashMap<String, EventLabelHistoryDate> dates = new HashMap<>();
        for (Object row : qDate.getResultList()) {
            EventLabelHistoryDate date = (EventLabelHistoryDate) row;
            dates.put(date.getYear() + "-" + date.getWeek() + "-" + date.getInstance(), date);
        }
        // The same for text rows, keyed by type name and text id, e.g. Modul-12.
        Query qText = em.createNamedQuery("EventLabelHistoryText.zuLabel");
        qText.setParameter("label", labelId);
        HashMap<String, EventLabelHistoryText> texte = new HashMap<>();
        for (Object row : qText.getResultList()) {
            EventLabelHistoryText text = (EventLabelHistoryText) row;
            texte.put(text.getType() + "-" + text.getTextId(), text);
        }

        List<Long> eventIds = new ArrayList<>();
        for (LogEvent event : history) {
            eventIds.add(event.getId());
            // Week as LabelDetailsNachladenAction counts it: default time zone and locale, week-based year.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(event.getDatum());
            // getWeekYear rather than YEAR, so a day at a year boundary is filed under the year
            // its week belongs to; with YEAR, a late-December day in week 1 would get the key of
            // week 1 of the wrong year.
            int jahr = cal.getWeekYear();
            int kw = cal.get(Calendar.WEEK_OF_YEAR);
            String dateKey = jahr + "-" + kw + "-" + event.getInstanz();
            EventLabelHistoryDate date = dates.get(dateKey);
            // The new row goes into the map, so later events of the same week and instance count
            // into it rather than creating a second row.
            if (date == null) {
                date = new EventLabelHistoryDate(labelId, jahr, kw, event.getInstanz());
                em.persist(date);
                dates.put(dateKey, date);
            }
            // Rows from the query and persisted rows are both managed, so these count changes are
            // written at commit without a merge.
            date.setCount(date.getCount() + 1);

            // Each text type the event carries is counted once; types where the event has no id
            // are skipped.
            for (IdTextEnum type : IdTextEnum.values()) {
                Number textId = event.getId(type);
                if (textId != null) {
                    // longValue makes the key the same whether the type uses Integer or Long ids.
                    String textKey = type + "-" + textId.longValue();
                    EventLabelHistoryText text = texte.get(textKey);
                    if (text == null) {
                        text = new EventLabelHistoryText(labelId, type, textId.longValue());
                        em.persist(text);
                        texte.put(textKey, text);
                    }
                    text.setCount(text.getCount() + 1);
                }
            }
        }

        // Bulk delete of only this label's links to the historized events; the LogEvent rows
        // themselves are not deleted here.
        Query qBez = em.createQuery(
                "delete from BezEventLabelLogEvent b where b.idEventLabel = :label and b.idLogEvent in (:events)");
        qBez.setParameter("label", labelId);
        qBez.setParameter("events", eventIds);
        qBez.executeUpdate();

        // Re-read in this EntityManager so the increment lands on a managed entity; e.g. a count
        // of 200 with 5 historized events becomes 205, while the label object passed in is not
        // changed here.
        EventLabel stored = em.find(EventLabel.class, labelId);
        stored.setHistoricalDataCount(stored.getHistoricalDataCount() + history.size());

        transaction.commit();
        em.close();
    }

    /**
     * Deletes every label without a live event newer than removeOldLabelsAfterDays days, with its
     * history, relations and the label itself.
     */
    private void loescheAlteLabels() {
        // Cutoff example: with removeOldLabelsAfterDays 30, grenze is now minus 2,592,000,000 ms.
        long grenze = System.currentTimeMillis() - DAY_MILLIS * config.getRemoveOldLabelsAfterDays();
        int geloescht = 0;
        // All labels from the database, not only cached ones, so labels missing from the cache are
        // checked too.
        for (EventLabel label : eventLabelDao.ladeAlle()) {
            LabelMitIdTextEnum aggregation = labelCache.getAggregation(label);
            // Starting at the creation date keeps a label that is new but not yet in the cache.
            long neuestes = label.getErstelltAm();
            // A label without a cache entry is judged by its creation date alone.
            if (aggregation != null) {
                for (LogEvent event : aggregation.getEvents()) {
                    neuestes = Math.max(neuestes, event.getDatum());
                }
            }
            // Strictly older: a label whose newest date equals grenze exactly is kept.
            if (neuestes < grenze) {
                // History rows go first, in their own transaction, before the DAO removes the
                // label.
                loescheHistory(label.getId());
                eventLabelDao.removeEventLabel(label.getId());
                geloescht++;
            }
        }
        log.info(geloescht + " alte Labels geloescht.");
        // One reload at the end, and only if something was deleted, so a run that deletes nothing
        // leaves the cache untouched.
        if (geloescht > 0) {
            labelCache.load();
        }
    }

    private void loescheHistory(Long labelId) {
        // Both bulk deletes share one transaction, so a label's week rows and text rows commit
        // together.
        EntityManager em = provEm.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();
        Query qDate = em.createQuery("delete from EventLabelHistoryDate h where h.label = :label");
        qDate.setParameter("label", labelId);
        qDate.executeUpdate();
        Query qText = em.createQuery("delete from EventLabelHistoryText h where h.label = :label");
        qText.setParameter("label", labelId);
        qText.executeUpdate();
        transaction.commit();
        em.close();
    }
}
