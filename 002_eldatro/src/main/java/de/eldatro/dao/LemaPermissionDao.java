/*
 * Reads and stores LemaUserPermission and LemaSecurityRole entities, each method opening its own
 * EntityManager from the constructor-injected provider. Read methods clear and close it. The list
 * methods copy their results into a new ArrayList, so callers get detached entities in a list
 * independent of the query result. create wraps a single persist in its own transaction.
 */
package de.eldatro.dao;

import com.google.inject.Inject;

import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

public class LemaPermissionDao
{
	private final Provider<EntityManager> provEm;

	@Inject
	public LemaPermissionDao(Provider<EntityManager> provEm)
	{
		this.provEm = provEm;
	}

	public LemaUserPermission find(String user)
	{
		EntityManager em = provEm.get();
		LemaUserPermission find = em.find(LemaUserPermission.class, user);
		// clear detaches the found entity before close; null is returned when no row has this user
		// key.
		em.clear();
		em.close();
		return find;
	}

	@SuppressWarnings("unchecked")
    public List<LemaUserPermission> getAlleLemaUserPermission()
	{
		EntityManager em = provEm.get();
		Query q = em.createNamedQuery("LemaUserPermission.alle");
		List<LemaUserPermission> result = q.getResultList();
		em.clear();
		em.close();
		return new ArrayList<LemaUserPermission>(result);
	}

	@SuppressWarnings("unchecked")
    public List<LemaUserPermission> getAlleLemaUserPermissionMitRolle(String rolle)
	{
		EntityManager em = provEm.get();
		Query q = em.createNamedQuery("LemaUserPermission.alleMitRolle");
		q.setParameter("role", rolle);
		List<LemaUserPermission> result = q.getResultList();
		em.clear();
		em.close();
		return new ArrayList<LemaUserPermission>(result);
	}

	@SuppressWarnings("unchecked")
    public List<LemaSecurityRole> getAlleLemaSecurityRole()
	{
		EntityManager em = provEm.get();
		Query q = em.createNamedQuery("LemaSecurityRole.alle");
		List<LemaSecurityRole> result = q.getResultList();
		em.clear();
		em.close();
		return new ArrayList<LemaSecurityRole>(result);
	}

	/**
	 * flush writes the insert while the try is still running. If persist, flush or commit throws,
	 * finally rolls back the still-active transaction before closing.
	 */
	public void create(LemaUserPermission user)
	{
		EntityManager em = provEm.get();
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		try
		{
			em.persist(user);
			em.flush();
			transaction.commit();
			em.clear();
		}
		finally
		{
			if (transaction.isActive())
			{
				transaction.rollback();
			}
			em.close();
		}
	}
}
