/*
 * Gives DAOs one helper that runs a single native SQL statement in its own transaction and logs
 * how many rows it affected and how long it took.
 */
package de.eldatro.dao;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public abstract class AbstractDao {
  
  /**
   * The transaction must not already be active, since JPA's begin refuses an active one.
   */
  protected void executeCleanup(boolean isEventClean, Logger log, EntityManager em, EntityTransaction transaction, String table, String sql) {
    transaction.begin();
    
    long start = System.nanoTime();
    
    final Query q = em.createNativeQuery(sql);
    int rows = q.executeUpdate();
    transaction.commit();
    
    if (isEventClean) {
      // Elapsed nanoseconds divided by 1,000,000 with integer division, so 2,700,000 ns logs as 2
      // ms.
      log.info("Delete " + rows + " from eventlabelhistory with " + table + " in " + (System.nanoTime() - start) / 1000000 + " ms.");
    } else {
      log.info("Delete " + rows + " from " + table + " in " + (System.nanoTime() - start) / 1000000 + " ms.");
    }
  }
}
