/*
 * Reads ProviderConnection and ServerAction records. Each call opens its own EntityManager from
 * the constructor-injected provider, clears and closes it, and returns the results copied into a
 * new ArrayList.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.ProviderConnection;
import de.eldatro.bo.ServerAction;
import de.eldatro.transfer.to.ProviderConnectionFilter;
import de.eldatro.transfer.to.ServerActionFilter;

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
	public List<ProviderConnection> ladeAlleProviderConnection(ProviderConnectionFilter filter)
	{
		EntityManager em = provEm.get();
		Query q = em.createNamedQuery("ProviderConnection.alle");
		q.setParameter("instanz", filter.getInstanz());
		// At most 200 provider connections are returned for the filter's instance.
		q.setMaxResults(200);
		List<ProviderConnection> result = q.getResultList();
		em.clear();
		em.close();
		return new ArrayList<ProviderConnection>(result);
	}

	@SuppressWarnings("unchecked")
	public List<ServerAction> ladeAlleServerAction(ServerActionFilter filter)
	{
		EntityManager em = provEm.get();
		// Ohne Filter oder Benutzer: alle Aktionen
		String username = filter != null ? filter.getUsername() : null;
		// A null filter or a null username selects the unfiltered query, and only the filtered one
		// binds the username parameter.
		Query q = em.createNamedQuery(username != null ? "ServerAction.nachUser" : "ServerAction.alle");
		if (username != null)
		{
			q.setParameter("username", username);
		}
		List<ServerAction> result = q.getResultList();
		em.clear();
		em.close();
		return new ArrayList<ServerAction>(result);
	}

}
