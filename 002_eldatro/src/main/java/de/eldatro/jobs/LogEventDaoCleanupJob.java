/*
 * Quartz job that only logs before and after the static LogEventDao.cleanupOldCounts call;
 * DisallowConcurrentExecution keeps runs from overlapping, and the empty @Inject constructor lets
 * Guice build it.
 */
package de.eldatro.jobs;

import com.google.inject.Inject;

import de.eldatro.dao.LogEventDao;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class LogEventDaoCleanupJob implements Job {

   private final Logger log = LoggerFactory.getLogger(getClass());

   @Inject
   public LogEventDaoCleanupJob() {

   }

   @Override
   public void execute(JobExecutionContext context) throws JobExecutionException {
      log.info("Triggered Cleanup Start");
      LogEventDao.cleanupOldCounts();
      log.info("Triggered Cleanup Complete.");
   }
}
