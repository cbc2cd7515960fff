/*
 * Quartz database-maintenance job whose steps run in a fixed order. It deletes old log events per
 * application instance, then removes orphaned id texts and extra texts, then runs VACUUM ANALYZE
 * over the session's JDBC connection, and finally empties the IdTextCache.
 * DisallowConcurrentExecution stops Quartz from overlapping two runs. Its DAOs, EntityManager
 * provider and cache arrive through the @Inject constructor.
 */
package de.eldatro.jobs;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.ExtraTextDao;
import de.eldatro.dao.IdTextDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.guice.BusinessLogicModule;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.ejb.HibernateEntityManager;
import org.hibernate.jdbc.Work;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class DbWartungJob implements Job {

   private final Logger log = LoggerFactory.getLogger(getClass());
   private final ApplicationDao appDao;
   private final LogEventDao logEventDao;
   private final Provider<EntityManager> provEm;
   private final IdTextDao idTextDao;
   private final ExtraTextDao extraTextDao;
   private final IdTextCache cache;

   @Inject
   public DbWartungJob(ApplicationDao appDao, LogEventDao logEventDao, ExtraTextDao extraTextDao,
           Provider<EntityManager> provEm, IdTextDao idTextDao, IdTextCache cache) {
      this.appDao = appDao;
      this.logEventDao = logEventDao;
      this.extraTextDao = extraTextDao;
      this.provEm = provEm;
      this.idTextDao = idTextDao;
      this.cache = cache;
   }

   @Override
   public void execute(JobExecutionContext context) throws JobExecutionException {
      log.info("Triggered Cleanup Start");
      List<AnwendungInstanz> alleInstanzen = appDao.getAlleInstanzen();
      for (AnwendungInstanz anwendungInstanz : alleInstanzen) {
         // Instances with zero or negative expiry days are skipped, so their events are never
         // deleted here.
         if (anwendungInstanz.getExpiryDays() > 0) {
            // The instance's expiry days are passed as the age limit for its events.
            logEventDao.deleteOldEvents(anwendungInstanz, anwendungInstanz.getExpiryDays());
         }
      }
      idTextDao.cleanupOrphants();
      extraTextDao.cleanupOrphants();
      vacuumTable();
      cache.clear();
      log.info("Triggered Cleanup Complete.");
   }

   private void vacuumTable() {
      log.info("Vacuum startet...");
      long start = System.nanoTime();
      EntityManager em = provEm.get();
      try {
         // This cast holds only when Hibernate is the JPA provider; otherwise it throws
         // ClassCastException.
         HibernateEntityManager hem = (HibernateEntityManager) em;
         hem.getSession().doWork(new Work() {

            @Override
            public void execute(Connection connection) throws SQLException {
               // try-with-resources closes the statement. The connection belongs to the session
               // and is released when the manager is closed in finally.
               try (Statement stmt = connection.createStatement()) {
                  stmt.execute("VACUUM ANALYZE");
               }
            }
         });
      } finally {
         em.close();
      }
      // The nanosecond difference is divided down to milliseconds: 2_500_000_000 ns becomes 2500
      // ms.
      log.info("Vacuum finished in " + ((System.nanoTime() - start) / 1_000_000) + " ms");
   }

   public static void main(String[] args) throws JobExecutionException {
      BusinessLogicModule.startup(false);
      Injector injector = BusinessLogicModule.getInjector();
      DbWartungJob instance = injector.getInstance(DbWartungJob.class);
      // Passing null works because execute never reads its context.
      instance.execute(null);
   }
}
