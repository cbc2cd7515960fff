/*
 * Reads and seeds the Configuration table, keyed by the key strings of ServerConfig.Key.
 * findOrCreate returns the stored row, or persists a new one filled from the enum in its own
 * transaction. ladeAlleConfiguration returns every row through a named query.
 */
package de.eldatro.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.Configuration;
import de.eldatro.config.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

public class ConfigurationDao {

  
  
  @Inject
  private Provider<EntityManager> emProv;


  public Configuration findOrCreate(ServerConfig.Key key) {
    EntityManager em = emProv.get();
    Configuration config = em.find(Configuration.class, key.getKey());
    // A miss stores the enum default as both the current value and the default value.
    if (config == null) {
      config = new Configuration();
      config.setKey(key.getKey());
      config.setDescription(key.getDescription());
      config.setValue(key.getDefaultValue());
      config.setDefaultValue(key.getDefaultValue());
      EntityTransaction transaction = em.getTransaction();
      transaction.begin();
      try {
        em.persist(config);
        transaction.commit();
      } finally {
        // Runs when commit or persist threw. It rolls back, closes, and lets the exception reach
        // the caller.
        if (transaction.isActive()) {
          transaction.rollback();
        }
        em.close();
      }
      return config;
    }
    em.close();
    return config;
  }
  
  public List<Configuration> ladeAlleConfiguration(){
    EntityManager em = emProv.get();
    Query q = em.createNamedQuery("Configuration.alles");
    List<Configuration> result = q.getResultList();
    // Clearing detaches the loaded rows before close. The copy gives the caller a modifiable list
    // separate from the query's own list.
    em.clear();
    em.close();
    
    return new ArrayList<>(result);
    
  }

}
