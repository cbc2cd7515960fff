/*
 * Reads and purges MeldungLang text rows through JPA. The methods without an EntityManager
 * parameter each take a fresh one from the field-injected provider and close it before returning,
 * so the entities they return are detached. The overload of find reuses the caller's
 * EntityManager. cleanupOrphants builds a native delete and hands it to the inherited
 * executeCleanup.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.ExtraTextLoader;
import de.eldatro.bo.MeldungLang;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class ExtraTextDao extends AbstractDao implements ExtraTextLoader
{
	private final static Logger log = Logger.getLogger(ExtraTextDao.class);
	@Inject
	private Provider<EntityManager> emProv;

	public ExtraTextDao()
	{
	}

	@Override
	public MeldungLang find(long id)
	{
		EntityManager em = emProv.get();
		MeldungLang find = em.find(MeldungLang.class, id);
		em.close();
		return find;
	}

	@Override
	public MeldungLang find(EntityManager em, long id)
	{
		// The entity stays managed by the caller's EntityManager, so it can take part in the
		// caller's open transaction.
		return em.find(MeldungLang.class, id);
	}

	@SuppressWarnings("unchecked")
	public List<MeldungLang> ladeAlleTraces()
	{
		EntityManager em = emProv.get();
		Query createNamedQuery = em.createNamedQuery("MeldungLang.allTraces");
		List<MeldungLang> resultList = createNamedQuery.getResultList();
		em.close();
		return resultList;
	}

	public void cleanupOrphants()
	{
		EntityManager em = emProv.get();
		EntityTransaction transaction = em.getTransaction();
		String table = "meldunglang";
		// Loescht alle Texte, die weder als Meldung noch als Stacktrace referenziert werden
		String query = "delete from " + table + " where id in " + "(select " + table + ".id from " + table + " except (" + "select " + table + " from logevent "
		        + "union select exceptionstacktrace from logevent " + "))";
		executeCleanup(false, log, em, transaction, table, query);
		em.close();
	}
}
