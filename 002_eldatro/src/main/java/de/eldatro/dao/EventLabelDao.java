/*
 * Reads and writes event labels, their relations to log events and their history rows through JPA.
 * Each public method that touches the database, except removeApplication, takes its own
 * EntityManager from the provider and closes it before returning, so returned entities are
 * detached. removeApplication works inside the caller's EntityManager, while the other writing
 * methods each run in one transaction of their own. addLabel looks a label up by application and
 * key and either creates it or reopens it when it was done.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.BezEventLabelLogEvent;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.EventLabelHistoryDate;
import de.eldatro.bo.EventLabelHistoryText;
import de.eldatro.bo.LabelRule;
import de.eldatro.bo.LogEvent;
import de.eldatro.labelrule.LabelUpdate;
import de.eldatro.ui.shared.StatusEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class EventLabelDao {

    private static final Logger log = Logger.getLogger(EventLabelDao.class);

    /**
     * Each method obtains its EntityManager here and closes it when done.
     */
    @Inject
    private Provider<EntityManager> emProv;

    /**
     * Looks up the label for an application and event key in the given EntityManager;
     * NoResultException becomes null, while more than one match lets NonUniqueResultException from
     * getSingleResult propagate.
     */
    private EventLabel find(String anwendung, String key, EntityManager em) {
        Query query = em.createNamedQuery("EventLabel.nachKey");
        query.setParameter("anwendung", anwendung);
        query.setParameter("eventKey", key);

        EventLabel find;
        try {
            find = (EventLabel) query.getSingleResult();
        } catch (NoResultException e) {
            find = null;
        }
        return find;
    }

    public EventLabel find(long id) {
        EntityManager em = emProv.get();
        EventLabel find = em.find(EventLabel.class, id);
        em.close();
        return find;
    }

    /**
     * Only a label in status erledigt changes: it becomes wiederGeoeffnet and is flagged to send a
     * report again, while labels in any other status are left as they are. The flush sends the
     * update within the caller's open transaction.
     */
    private void reopenIfNecessary(EventLabel find, EntityManager em) {
        if (find.getStatusEnum() == StatusEnum.erledigt) {
            find.setStatusEnum(StatusEnum.wiederGeoeffnet);
            find.setSendReport(true);
            log.info("Wiederoeffnen: " + find.getId() + " - " + find.getEventKey());

            em.flush();
        }

    }

    /**
     * Returns the existing label for anwendung and key, reopened if needed, or a newly created one
     * completed from the rule; the rule is applied only on creation.
     */
    public EventLabel addLabel(LogEvent error, String key, String beschreibung, String anwendung,
            LabelRule rule) {
        EntityManager em = emProv.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();
        try {
            EventLabel find = find(anwendung, key, em);
            if (find == null) {
                find = EventLabel.create(error, key, beschreibung, anwendung);
                find.completeFromRule(rule);
                em.persist(find);
                log.info("Neues EventLabel: " + find.getId() + " - " + find.getEventKey());
            } else {
                reopenIfNecessary(find, em);
            }
            transaction.commit();
            return find;
        } finally {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            em.close();
        }
    }

    public List<EventLabel> ladeAlleZurAnwendung(String anwendung) {
        EntityManager em = emProv.get();
        Query q = em.createNamedQuery("EventLabel.alleZurAnwendung");
        q.setParameter("anwendung", anwendung);
        List<EventLabel> result = q.getResultList();
        em.close();
        return result;
    }

    public List<EventLabel> ladeAlle() {
        EntityManager em = emProv.get();
        Query q = em.createNamedQuery("EventLabel.alle");
        List<EventLabel> result = q.getResultList();
        // clear detaches all loaded entities before close, and the returned list holds them as
        // detached objects.
        em.clear();
        em.close();
        return result;
    }

    public List<BezEventLabelLogEvent> ladeBeziehungenZuLabel(Long label) {
        EntityManager em = emProv.get();
        Query q = em.createNamedQuery("BezEventLabelLogEvent.ladeAlleZuLabel");
        q.setParameter("labelId", label);
        List<BezEventLabelLogEvent> result = q.getResultList();
        em.close();
        return result;
    }

    public List<BezEventLabelLogEvent> ladeBeziehungen() {
        EntityManager em = emProv.get();
        Query q = em.createNamedQuery("BezEventLabelLogEvent.alle");
        List<BezEventLabelLogEvent> result = q.getResultList();
        em.clear();
        em.close();
        return result;
    }

    /**
     * Clears the send-report flag that reopenIfNecessary sets to true.
     */
    public void setReported(long labelId) {
        EntityManager em = emProv.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();

        EventLabel find = em.find(EventLabel.class, labelId);
        // A label deleted meanwhile has nothing left to report.
        if (find != null) {
            find.setSendReport(false);
        }

        transaction.commit();
        em.close();
    }

    /**
     * Persists all given relations in one transaction; flush pushes the inserts before commit, and
     * clear detaches them afterwards.
     */
    public void addBezEventLabelLogEvent(List<BezEventLabelLogEvent> toSave) {
        EntityManager em = emProv.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();
        for (BezEventLabelLogEvent bez : toSave) {
            em.persist(bez);
        }
        em.flush();
        transaction.commit();
        em.clear();
        em.close();
    }

    public void updateBezEventLabelLogEvent(List<BezEventLabelLogEvent> toSave) {
        EntityManager em = emProv.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();
        for (BezEventLabelLogEvent bez : toSave) {
            // merge copies the state of each detached relation onto a managed instance, inserting
            // it when none exists.
            em.merge(bez);
        }
        em.flush();
        transaction.commit();
        em.clear();
        em.close();
    }

    public void removeEventLabel(Long id) {
        EntityManager em = emProv.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();
        // Relations are deleted before the label itself, so no relation row is left referring to a
        // removed label; rows counts only the relations, for the log line.
        Query q1 = em.createNativeQuery("delete from bezeventlabellogevent where ideventlabel=" + id);
        int rows = q1.executeUpdate();
        
        Query q2 = em.createNativeQuery("delete from eventlabel where id=" + id);
        q2.executeUpdate();

        transaction.commit();
        em.clear();
        em.close();

        log.info("Event ID=" + id + " mit " + rows + " Events geloescht.");
    }

    public void removeBezEventLabelLogEvent(List<BezEventLabelLogEvent> weg) {
        EntityManager em = emProv.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();

        for (BezEventLabelLogEvent bez : weg) {
            BezEventLabelLogEvent find = em.find(BezEventLabelLogEvent.class, bez.getId());
            // A relation deleted meanwhile is skipped.
            if (find != null) {
                em.remove(find);
            }
        }

        em.flush();
        transaction.commit();
        em.clear();
        em.close();
    }

    /**
     * Returns the ids of those given log events that have at least one label relation; an empty
     * list returns an empty set without a query, e.g. events 3, 5 and 8 with relations only on 5
     * give {5}.
     */
    public HashSet<Long> getEventsMitLabel(List<LogEvent> events) {
        HashSet<Long> back = new HashSet<Long>();
        if (events.size() > 0) {
            List<Long> ids = new ArrayList<Long>();
            for (LogEvent event : events) {
                ids.add(event.getId());
            }
            EntityManager em = emProv.get();
            Query q = em.createNamedQuery("BezEventLabelLogEvent.ladeAlleMitLabel");
            q.setParameter("logEvents", ids);
            List<BezEventLabelLogEvent> result = q.getResultList();

            for (BezEventLabelLogEvent bezEventLabelLogEvent : result) {
                back.add(bezEventLabelLogEvent.getIdLogEvent());
            }
            em.close();
        }
        return back;
    }

    public void update(List<LabelUpdate> collection) {
        EntityManager em = emProv.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();

        // Each update completes the description and rule data of one label, flushed before the
        // next label is loaded.
        for (LabelUpdate labelUpdate : collection) {
            EventLabel find = em.find(EventLabel.class, labelUpdate.getId());
            find.completeBeschreibung(labelUpdate.getBeschreibung());
            find.completeFromRule(labelUpdate.getRule());
            em.flush();
        }

        transaction.commit();
        em.close();
    }

    /**
     * Deletes the labels of an application with their relations and history rows. Runs inside the
     * caller's transaction.
     */
    public void removeApplication(EntityManager em, String anwendung) {
        // Every dependent delete selects its label ids by this subquery, so the three dependent
        // deletes must run before the labels themselves; deleting labels first would leave the
        // subquery empty and the history and relation rows behind.
        String labelsDerAnwendung = "(select l.id from EventLabel l where l.anwendung = :anwendung)";
        Query qDate = em.createQuery("delete from EventLabelHistoryDate h where h.label in " + labelsDerAnwendung);
        qDate.setParameter("anwendung", anwendung);
        int rowsDate = qDate.executeUpdate();

        Query qText = em.createQuery("delete from EventLabelHistoryText h where h.label in " + labelsDerAnwendung);
        qText.setParameter("anwendung", anwendung);
        int rowsText = qText.executeUpdate();

        Query qBez = em.createQuery("delete from BezEventLabelLogEvent b where b.idEventLabel in " + labelsDerAnwendung);
        qBez.setParameter("anwendung", anwendung);
        int rowsBez = qBez.executeUpdate();

        Query qLabel = em.createQuery("delete from EventLabel l where l.anwendung = :anwendung");
        qLabel.setParameter("anwendung", anwendung);
        int rowsLabel = qLabel.executeUpdate();

        // History counts are logged as date/text, e.g. 4/2 for four date rows and two text rows.
        log.info("Anwendung " + anwendung + ": " + rowsLabel + " Labels, " + rowsBez + " Beziehungen, " + rowsDate
                + "/" + rowsText + " History-Zeilen geloescht.");
    }

    /**
     * Both history loaders take the label id and return detached rows, because the EntityManager
     * is closed before returning.
     */
    public List<EventLabelHistoryDate> ladeAlleEventLabelHistoryDate(Long label) {
        EntityManager em = emProv.get();
        Query q = em.createNamedQuery("EventLabelHistoryDate.zuLabel");
        q.setParameter("label", label);
        List<EventLabelHistoryDate> result = q.getResultList();
        em.close();
        return result;
    }

    public List<EventLabelHistoryText> ladeAlleEventLabelHistoryText(Long label) {
        EntityManager em = emProv.get();
        Query q = em.createNamedQuery("EventLabelHistoryText.zuLabel");
        q.setParameter("label", label);
        List<EventLabelHistoryText> result = q.getResultList();
        em.close();
        return result;
    }
}
