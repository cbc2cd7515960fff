package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.ProviderConnection;
import de.eldatro.bo.ServerAction;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class SystemProtokollDao
{
	private final Provider<EntityManager> provEm;

	@Inject
	public SystemProtokollDao(Provider<EntityManager> provEm)
	{
		this.provEm = provEm;
	}

	@SuppressWarnings("unchecked")
	public List<ProviderConnection> ladeAlleProviderConnection()
	{
		EntityManager em = provEm.get();
		Query q = em.createNamedQuery("ProviderConnection.alle");
		// At most 200 connections are loaded; their order comes from the named query.
		q.setMaxResults(200);
		List<ProviderConnection> result = q.getResultList();
		em.clear();
		em.close();
		// Copied into a plain ArrayList after clear and close, so the caller holds detached
		// entities.
		return new ArrayList<ProviderConnection>(result);
	}

	@SuppressWarnings("unchecked")
	public List<ServerAction> ladeAlleServerAction()
	{
		EntityManager em = provEm.get();
		Query q = em.createNamedQuery("ServerAction.alle");
		List<ServerAction> result = q.getResultList();
		em.clear();
		em.close();
		return new ArrayList<ServerAction>(result);
	}

}
