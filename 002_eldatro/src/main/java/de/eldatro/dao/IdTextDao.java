/*
 * Maps text values to numeric ids for the lookup tables listed in IdTextEnum, creating rows on
 * demand, and serves prefix searches for option lists. findOrCreate with an EntityManager branches
 * on the enum's class. MeldungLang texts are deduplicated by length, MD5 and a full text
 * comparison, and every other type by a named query on the text. That lookup runs in the caller's
 * EntityManager and transaction, while ladeTextIds and cleanupOrphants open and close their own.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.Md5Generator;
import de.eldatro.bo.MeldungLang;
import de.eldatro.bo.idtext.IdText;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.ui.shared.OptionFilter;
import de.eldatro.ui.shared.TextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class IdTextDao extends AbstractDao
{
	private final static Logger log = Logger.getLogger(IdTextDao.class);
	@Inject
	private Provider<EntityManager> emProv;

	/**
	 * Each result row is read as [Integer id, String text]. Sorting by TextId's natural order
	 * happens after setMaxResults, so the limit applies in the query's own order.
	 */
	@SuppressWarnings("unchecked")
    private List<TextId> ladeTextIds(String likeText, int instanzId, String namedQuery, int limit, boolean mitBeginwildcard)
	{
		EntityManager em = emProv.get();
		Query query = em.createNamedQuery(namedQuery);
		query.setParameter("instanz", instanzId);
		query.setParameter("text", makeLike(likeText, mitBeginwildcard));
		query.setMaxResults(limit);
		List<Object[]> result = query.getResultList();
		List<TextId> back = new ArrayList<TextId>(result.size());
		for (Object[] objects : result)
		{
			back.add(new TextId((Integer) objects[0], (String) objects[1]));
		}
		Collections.sort(back);
		em.close();
		return back;
	}

	/**
	 * For "abc" the pattern is "abc%", or "%abc%" with the leading wildcard; null matches
	 * everything as "%".
	 */
	private String makeLike(String likeText, boolean mitWildcardAnBeginn)
	{
		return likeText != null ? (mitWildcardAnBeginn ? "%" : "") + likeText + "%" : "%";
	}

	/**
	 * Returns null when extraText is null or istNull() is true, or when nothing matches and create
	 * is false. complete() runs before hashing, so the MD5 and length used for the lookup come
	 * from the completed text.
	 */
	private MeldungLang findOrCreate(MeldungLang extraText, EntityManager em, IdTextEnum type, boolean create)
	{
		if (extraText != null && extraText.istNull() == false)
		{
			extraText.complete();
			extraText.setMd5(Md5Generator.makeMD5(extraText.getText()));
			MeldungLang found = findByMd5(extraText.getLength(), extraText.getMd5(), extraText.getText(), em);
			if (found == null && create)
			{
				em.persist(extraText);
				log.info("Schreibe " + type + ": " + extraText.getId());
				found = extraText;
			}
			return found;
		}
		return null;
	}

	/**
	 * Length and MD5 only narrow the candidates; the equals check on the full text decides, so a
	 * hash collision never returns a different text. Yields the first exact match, or null.
	 */
	public MeldungLang findByMd5(int laenge, String md5, String text, EntityManager em)
	{
		Query q = em.createNamedQuery("MeldungLang.byLaenge");
		q.setParameter("length", laenge);
		q.setParameter("md5", md5);
		@SuppressWarnings("unchecked")
		List<MeldungLang> resultList = q.getResultList();
		MeldungLang found = null;
		for (MeldungLang kandidat : resultList)
		{
			if (kandidat.getText().equals(text))
			{
				found = kandidat;
				break;
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
    public Number findOrCreate(EntityManager em, String text, IdTextEnum type, boolean isCreate)
	{
		if (MeldungLang.class.equals(type.getClazz()))
		{
			// The stacktrace flag is true only for IdTextEnum.ExceptionStacktrace.
			MeldungLang create = MeldungLang.create(text, type == IdTextEnum.ExceptionStacktrace);
			MeldungLang findOrCreate = findOrCreate(create, em, type, isCreate);
			if (findOrCreate != null)
			{
				return findOrCreate.getId();
			}
			return null;
		}
		else
		{
			Query query = em.createNamedQuery(type.getQuery());
			query.setParameter("text", text);
			List<IdText<? extends Number>> list = query.getResultList();
			if (list.size() < 1)
			{
				if (isCreate)
				{
					try
					{
						// The enum's class needs an accessible no-argument constructor; reflection
						// failures are rethrown unchecked.
						IdText<? extends Number> bo = type.getClazz().newInstance();
						bo.setText(text);
						em.persist(bo);
						Number id = bo.getId();
						log.info("Schreibe " + type + ": " + id);
						return id;
					}
					catch (InstantiationException e)
					{
						throw new RuntimeException(e);
					}
					catch (IllegalAccessException e)
					{
						throw new RuntimeException(e);
					}
				}
				return null;
			}

			// When several rows share the text, only the first row's id is used.
			return list.get(0).getId();
		}
	}

    public List<TextId> getOption(int instanzId, OptionFilter option, String like)
	{
		return ladeTextIds(like, instanzId, option.getTextQuery(), option.getLimit(), !option.isStrictLike());
	}

	/**
	 * Types backed by MeldungLang are skipped; ExtraTextDao.cleanupOrphants handles that table.
	 * For every other type, rows whose id is not referenced by the logevent column named after the
	 * table are deleted.
	 */
	public void cleanupOrphants()
	{
		EntityManager em = emProv.get();
		EntityTransaction transaction = em.getTransaction();
		for (IdTextEnum aEnum : IdTextEnum.values())
		{
			String table = aEnum.getTable();
			if (MeldungLang.class.equals(aEnum.getClazz()) == false)
			{
				String query = "delete from " + table + " where id in " + "(select " + table + ".id from " + table + " except " + "select " + table + " from logevent" + ")";
				executeCleanup(false, log, em, transaction, table, query);
			}
		}
		em.close();
	}
}
