/*
 * Looks up one XmlConfiguration by its string key through a field-injected EntityManager provider
 * and closes the EntityManager before returning. The result is null when no row has the key.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.XmlConfiguration;

import javax.persistence.EntityManager;

public class XmlConfigurationDao
{
	@Inject
	private Provider<EntityManager> emProv;

	public XmlConfigurationDao()
	{
	}

	public XmlConfiguration find(String key)
	{
		EntityManager em = emProv.get();
		XmlConfiguration find = em.find(XmlConfiguration.class, key);
		em.close();
		return find;
	}
}
