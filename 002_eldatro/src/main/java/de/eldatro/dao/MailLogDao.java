/*
 * Loads all MailLog entries with a fresh EntityManager, clears and closes it, and returns them in
 * a new ArrayList as detached entities.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.MailLog;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class MailLogDao
{
	private final Provider<EntityManager> provEm;

	@Inject
	public MailLogDao(Provider<EntityManager> provEm)
	{
		this.provEm = provEm;
	}

	@SuppressWarnings("unchecked")
	public List<MailLog> loadAll()
	{
		EntityManager em = provEm.get();
		Query q = em.createNamedQuery("MailLog.alle");
		List<MailLog> resultList = q.getResultList();
		em.clear();
		em.close();
		return new ArrayList<MailLog>(resultList);
	}
}
