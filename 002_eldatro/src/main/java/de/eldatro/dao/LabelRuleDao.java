/*
 * Loads every LabelRule through the named query LabelRule.alle, using the caller's EntityManager,
 * which stays open.
 */
package de.eldatro.dao;

import de.eldatro.bo.LabelRule;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class LabelRuleDao 
{

	public LabelRuleDao()
	{
	}

	@SuppressWarnings("unchecked")
	public List<LabelRule> ladeAlleRegeln(EntityManager em)
	{
		Query q = em.createNamedQuery("LabelRule.alle");
		return q.getResultList();
	}


}
