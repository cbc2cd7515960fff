/*
 * Opens one JPA EntityManagerFactory for a named persistence unit when constructed and hands out a
 * new EntityManager on every get; the caller owns and closes each manager. shutdown closes the
 * factory.
 */
package de.eldatro.guice;

import com.google.inject.Provider;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.SessionFactory;
import org.hibernate.ejb.EntityManagerFactoryImpl;

public class MyEntityProvider implements Provider<EntityManager> {

    private final EntityManagerFactory emf;
    private final String unit;

    @Override
    public synchronized EntityManager get() {
        return emf.createEntityManager();
    }

    public MyEntityProvider(String unit) {
        this.unit = unit;
        emf = Persistence.createEntityManagerFactory(unit);
    }

    public SessionFactory getSessionFactory() {
        // Yields the Hibernate session factory only when Hibernate is the JPA implementation,
        // otherwise null.
        if (emf instanceof EntityManagerFactoryImpl) {
            return ((EntityManagerFactoryImpl) emf).getSessionFactory();
        }
        return null;
    }

    public void shutdown() {
        if (emf != null) {
            emf.close();
        }
    }
}
