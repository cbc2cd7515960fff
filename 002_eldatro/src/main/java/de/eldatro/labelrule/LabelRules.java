/*
 * Singleton that holds the active label rules as a sorted array in an AtomicReference. The
 * constructor loads them from the database and reload replaces them. Readers see either the old
 * array or the new one, never a half-built list. The diff helpers compare an edited candidate list
 * with the active rules: ids that are null or below 1 count as new, positive ids whose rule
 * changed count as updated, and active rules whose id is absent count as deleted. matchingRule
 * returns the first match in sorted order.
 */
package de.eldatro.labelrule;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.LabelRule;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.dao.IdTextDao;
import de.eldatro.dao.LabelRuleDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.guice.BusinessLogicModule;
import de.eldatro.ui.shared.ErrorLevelEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Regeln
 *
 */
@Singleton
public class LabelRules {

   /**
    * Stays null until the constructor's reload succeeds.
    */
   private final AtomicReference<LabelRule[]> rules = new AtomicReference<LabelRule[]>();
   private final Provider<EntityManager> provEm;
   private final LabelRuleDao dao;
   private final Provider<IdTextDao> provIdTextDao;

   @Inject
   public LabelRules(Provider<EntityManager> provEm, LabelRuleDao dao,
           Provider<IdTextDao> provIdTextDao) throws ParserConfigurationException, SAXException, IOException {
      this.provEm = provEm;
      this.dao = dao;
      this.provIdTextDao = provIdTextDao;
      // Any loading or parsing exception propagates, so Guice cannot create the singleton.
      reload();
   }

   /**
    * A linear scan that returns null when no active rule has this id.
    */
   public LabelRule getRule(Integer id) {
      for (LabelRule rule : rules.get()) {
         if (rule.getId().equals(id)) {
            return rule;
         }
      }
      return null;
   }

   public LabelRule[] reload() throws ParserConfigurationException,
           SAXException, IOException {

      EntityManager em = provEm.get();
      // The old rules stay active during the reload and after a failed one; the new ones replace
      // them in one swap.
      try {
         List<LabelRule> resultList = dao.ladeAlleRegeln(em);
         for (LabelRule labelRule : resultList) {
            // Each rule is parsed before loadIdsForEqual walks its rule tree.
            labelRule.parse();
         }
         loadIdsForEqual(resultList);
         // The sort order becomes the matching priority, because matchingRule stops at the first
         // hit.
         Collections.sort(resultList);
         rules.set(resultList.toArray(new LabelRule[]{}));
      } finally {
         em.close();
      }

      return rules.get();
   }

   /**
    * For every leaf in equals mode that has a key, this looks up the id of the leaf's value text
    * through findOrCreate (last argument false) and stores it on the leaf for id-based comparison.
    * It uses its own EntityManager and closes it afterwards. It works on any list, including
    * candidates that are not yet active.
    */
   public void loadIdsForEqual(List<LabelRule> labelRules) {
      EntityManager em = provEm.get();
      IdTextDao idTextDao = provIdTextDao.get();
      try {
         for (LabelRule rule : labelRules) {
            List<ElementLeaf> leafs = rule.getRuleTree().getAllLeafs();
            for (ElementLeaf elementLeaf : leafs) {
               if (elementLeaf.getMode() == ElementLeaf.Mode.equals
                       && elementLeaf.getKey() != null) {
                  Number find = idTextDao.findOrCreate(em, elementLeaf.getValueString(),
                          elementLeaf.getKey(), false);
                  elementLeaf.setIdForEqualsCompare(find);
               }
            }
         }
      } finally {
         em.close();
      }
   }

   public List<LabelRule> getRules() {
      // The list is a fresh copy, so changing it leaves the active array untouched; the rule
      // objects themselves are shared.
      return new ArrayList<LabelRule>(Arrays.asList(rules.get()));
   }

   /**
    * An application is returned if at least one candidate rule matches its id. The set removes
    * duplicates, so two rules matching the same application still give one entry.
    */
   public Set<Anwendung> modifiedApplications(Set<Anwendung> anwendungen, List<LabelRule> cand) {
      HashSet<Anwendung> back = new HashSet<Anwendung>();
      for (Anwendung anwendung : anwendungen) {
         for (LabelRule rule : cand) {
            if (rule.matchesAnwendung(anwendung.getId())) {
               back.add(anwendung);
            }
         }
      }
      return back;
   }

   /**
    * Gibt alle neuen Regeln.
    */
   public List<LabelRule> getNewRules(List<LabelRule> cand) {
      // Example: candidate ids null, 0 and 5 give the first two rules.
      List<LabelRule> back = new ArrayList<LabelRule>();
      for (LabelRule labelRule : cand) {
         if (labelRule.getId() == null || labelRule.getId() < 1) {
            back.add(labelRule);
         }
      }
      return back;
   }

   public List<LabelRule> getUpdatedRules(List<LabelRule> cand) {
      List<LabelRule> back = new ArrayList<LabelRule>();
      for (LabelRule neu : cand) {
         // This uses the same test as getNewRules, so no rule is both new and updated.
         if (neu.getId() == null || neu.getId() <= 0) {
            continue;
         }
         for (LabelRule alt : rules.get()) {
            if (neu.getId().equals(alt.getId())
                    && !neu.notModified(alt)) {
               back.add(neu);
            }
         }
      }
      return back;
   }

   public List<LabelRule> getDeleted(List<LabelRule> cand) {
      List<LabelRule> back = new ArrayList<LabelRule>();

      // Non-positive ids are left out. Example: active ids 1, 2 and 3 with candidate ids 1, 3 and
      // null give the rule with id 2.
      HashSet<Integer> neueIds = new HashSet<Integer>();
      for (LabelRule neu : cand) {
         if (neu.getId() != null && neu.getId() > 0) {
            neueIds.add(neu.getId());
         }
      }
      for (LabelRule alt : rules.get()) {
         if (!neueIds.contains(alt.getId())) {
            back.add(alt);
         }
      }
      return back;
   }

   public LabelRule matchingRule(String anwendung, LogEvent error, IdTextCache cache, EntityManager em) {
      return matchingRule(anwendung, error, cache, em, null);
   }

   public LabelRule matchingRule(String anwendung, LogEvent error,
           IdTextCache cache, EntityManager em, LabelRule[] cand) {
      // A non-null cand lets a caller test a rule set that is not active, such as edited rules
      // before reload; otherwise the active array is used.
      LabelRule[] list = cand != null ? cand : rules.get();
      for (LabelRule rule : list) {
         if (rule.matches(anwendung, error, cache, em)) {
            return rule;
         }
      }
      return null;
   }

   /**
    * @param args the command line arguments
    */
   public static void main(String[] args) {
      BusinessLogicModule.startup(false);
      LabelRules rules = BusinessLogicModule.getInjector().getInstance(LabelRules.class);
      LogEventDao dao = BusinessLogicModule.getInjector().getInstance(LogEventDao.class);
      IdTextCache cache = BusinessLogicModule.getInjector().getInstance(IdTextCache.class);
      EntityManager em = BusinessLogicModule.getInjector().getInstance(EntityManager.class);
      parse(rules, dao, cache, em);

   }

   /**
    * Manual check: for each ERROR event returned by the DAO, this prints the resolved label of the
    * first rule matching application "TEXT", or "Ignore" with the event id for ignore rules.
    */
   private static void parse(LabelRules rules, LogEventDao dao,
           IdTextCache cache, EntityManager em) {
      List<LogEvent> find = dao.load(6, 1L, System.currentTimeMillis());
      for (LogEvent logEvent : find) {
         if (logEvent.getLevelEnum() == ErrorLevelEnum.ERROR) {
            LabelRule matches = rules.matchingRule("TEXT", logEvent, cache, em);
            if (matches != null) {
               // Prints label details for label rules and "Ignore" for ignore rules.
               if (!matches.isIstIgnore()) {
                  System.out.println(matches.resolveLabelBeschreibung("TEXT", logEvent, cache));
                  System.out.println(matches.resolveLabelKey("TEXT", logEvent, cache));
               } else {
                  System.out.println("Ignore " + logEvent.getId());
               }
            }
         }
      }
   }
}
