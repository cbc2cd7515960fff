/*
 * Finds and lazily creates application, environment and application-instance records through JPA.
 * Each method takes an EntityManager from the injected provider and closes it before returning, so
 * the entities it returns are detached. The read methods run named queries without a transaction.
 * Only create writes: it looks the instance up by application and environment, and on a miss it
 * ensures both parent rows exist and then merges the new instance, all in one transaction.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.AnwendungUmgebung;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

@Singleton
public class ApplicationDao{
/**
 * Field injection; every method calls get() once and closes what it received.
 */
@Inject
	public Provider<EntityManager> emProv;

	

	public List<Anwendung> getAlleAnwendungen() {
		EntityManager em = emProv.get();
		
		Query query = em.createNamedQuery("Anwendung.alle");
		List<Anwendung> resultList = query.getResultList();
		em.close();
		return resultList;

	}

	public List<AnwendungUmgebung> getAlleUmgebungen() {
		EntityManager em = emProv.get();
		
		Query query = em.createNamedQuery("AnwendungUmgebung.alle");
		List<AnwendungUmgebung> resultList = query.getResultList();
		em.close();
		return resultList;
	}

	/**
	 * Must run inside the caller's open transaction. merge returns the managed copy, which is what
	 * the new instance must reference.
	 */
	private AnwendungUmgebung createUmgebungIfNotExists(Integer umgebung,
			EntityManager em) {

		AnwendungUmgebung find = em.find(AnwendungUmgebung.class, umgebung);
		if (find == null) {
			AnwendungUmgebung toCreate = new AnwendungUmgebung(umgebung);
			toCreate.setBeschreibung("Umgebung " + toCreate.getId());
			return em.merge(toCreate);
		}

		return find;
	}

	/**
	 * The application name serves both as its identifier for em.find and as its initial
	 * description.
	 */
	private Anwendung createAnwendungIfNotExists(String anwendung,
			EntityManager em) {

		Anwendung find = em.find(Anwendung.class, anwendung);
		if (find == null) {
			Anwendung toCreate = new Anwendung(anwendung);
			toCreate.setBeschreibung(anwendung);

			return em.merge(toCreate);
		}

		return find;
	}

	private final static Logger log = Logger.getLogger(ApplicationDao.class);
	/**
	 * Find the application instance for the given application and
	 * environment, creating it if it does not exist yet.
	 */
	public synchronized AnwendungInstanz create(String anwendung, Integer umgebung) {
		EntityManager em = emProv.get();
		// getSingleResult throws NoResultException on zero rows, which leads to creation below. It
		// throws NonUniqueResultException on several rows, and that exception is not caught.
		Query query = em.createNamedQuery("AnwendungInstanz.nachAnwendungUmgebung");
		query.setParameter("anwendung", anwendung);
		query.setParameter("umgebung", umgebung);

		// Lookup and create run under the lock of this singleton, so of two concurrent callers the
		// second finds the instance the first created.
		try {
			return (AnwendungInstanz) query.getSingleResult();
		} catch (NoResultException e) {
			log.info("Erzeuge Anwendung " + anwendung);

			EntityTransaction transaction = em.getTransaction();
			transaction.begin();

			// The parents are resolved first, so the new instance is built from managed Anwendung
			// and AnwendungUmgebung objects in the same persistence context.
			Anwendung anwendungObj = createAnwendungIfNotExists(anwendung, em);
			AnwendungUmgebung umgebungObj = createUmgebungIfNotExists(umgebung,
					em);

			AnwendungInstanz toCreate = new AnwendungInstanz(anwendungObj,
					umgebungObj);
			AnwendungInstanz result = em.merge(toCreate);

			// If the commit fails, the exception goes to the caller after the rollback below.
			transaction.commit();
			return result;

		} finally {
			// After a successful commit the transaction is inactive, and on the found path none
			// was begun. The rollback therefore runs only when an exception left the transaction
			// open. The close runs on every path.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}

	}


	public List<AnwendungInstanz> getAlleInstanzen(String anwendung) {
		EntityManager em = emProv.get();
		Query query = em.createNamedQuery("AnwendungInstanz.nachAnwendung");
		query.setParameter("anwendung", anwendung);
		List<AnwendungInstanz> resultList = query.getResultList();
		em.close();
		return resultList;
	}

	public List<AnwendungInstanz> getAlleInstanzen() {
		EntityManager em = emProv.get();
		Query query = em.createNamedQuery("AnwendungInstanz.alle");
		List<AnwendungInstanz> resultList = query.getResultList();
		em.close();
		return resultList;
	}


	public AnwendungInstanz find(final Integer id) {
		EntityManager em = emProv.get();
		// Returns null when no instance has this id.
		AnwendungInstanz find = em.find(AnwendungInstanz.class, id);
		em.close();
		return find;
	}

}
