/*
 * Starts and stops the whole server inside the servlet container. On context start it checks or
 * updates the database first, and only if that succeeds does it start the Guice business-logic
 * module with a servlet mapping. It then registers the JMX beans, starts Quartz, runs the Guice
 * servlet listener setup and launches the log server thread. On context stop it tears down in
 * roughly reverse order: log server, consumer pool, scheduler, ID text cache, module, JMX beans
 * and finally the Guice listener. The listener's injector is the one held by BusinessLogicModule,
 * so the super call comes only after the module has started.
 */
package de.eldatro.receiver;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;
import com.google.inject.servlet.ServletModule;

import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.config.ServerConfig;
import de.eldatro.guice.BusinessLogicModule;
import de.eldatro.guice.MyEntityProvider;
import de.eldatro.jobs.LemaQuartzScheduler;
import de.eldatro.monitoring.LemaIdCache;
import de.eldatro.monitoring.LemaStatus;
import de.eldatro.monitoring.LemaStatusMBean;
import de.eldatro.net.LogServerThread;
import de.eldatro.thread.QueueConsumerThreadPool;
import de.eldatro.ui.server.RichClientServlet;
import de.eldatro.util.DbInit;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.jmx.HibernateService;
import org.hibernate.jmx.StatisticsService;
import org.quartz.SchedulerException;

/**
 * Startet die Thread-Pools und leert sie beim Beenden.
 */
public class AppListenerReceiver extends GuiceServletContextListener {
    /**
     * Name fragments for the platform MBean server; the database name from ServerConfig is
     * appended or used as the domain. For a database "db" and enum constant "FOO", LEMA_ID_CACHE
     * gives "db:type=IdCache,application=FOO". Registration and unregistration build the same
     * names from these constants, so they must stay in sync.
     */
    private static final String HIBERNATE_STATISTICS = "Hibernate:type=statistics,application=";
    private static final String HIBERNATE_SERVICE = "Hibernate:type=service,application=";
    private static final String LEMA_STATUS = ":type=LemaStatus";
    private static final String LEMA_ID_CACHE = ":type=IdCache,application=";
    private static final Logger log = Logger.getLogger(AppListenerReceiver.class);

    /**
     * Static so that contextDestroyed finds the thread started by contextInitialized; it stays
     * null when startup was aborted and is reset after shutdown.
     */
    private static LogServerThread logserver = null;
    
    @Override
    public void contextInitialized(final ServletContextEvent ce) {
        // When the database check fails, nothing below starts: no module, no JMX beans, no
        // scheduler, no Guice listener setup and no log server.
        boolean ok = DbInit.dbInit();
        if (ok) {
            log.info("Datenbank bereit. Startup...");

            // The servlet module given to the business module maps the path "/a" to
            // RichClientServlet.
            BusinessLogicModule.startup(true, new ServletModule() {

                @Override
                protected void configureServlets() {
                    serve("/a").with(RichClientServlet.class);
                }
            });

            // JMX failures are caught and only logged inside hibernateJmxStarten, whereas a Quartz
            // start failure throws out of this method and skips the steps after it.
            hibernateJmxStarten(BusinessLogicModule.create(ServerConfig.class));
            startQuartz();
            
            // GuiceServletContextListener fetches its injector through the overridden getInjector
            // here, so this must follow BusinessLogicModule.startup.
            super.contextInitialized(ce);
            
            // logserver starten:
            logserver = BusinessLogicModule.create(LogServerThread.class);
            // Started last, once every other service is running.
            logserver.start();
            
            log.info("Started");
        } else {
            log.fatal("Fehler beim Pruefen/Updaten der Datenbank. Abbruch.");
        }
    }

    @Override
    public void contextDestroyed(final ServletContextEvent ce) {
        log.info("Shutdown empfangen.");


        // The null check covers a shutdown after a failed startup, as well as a repeated shutdown.
        if (logserver != null) {
            logserver.shutdown();
            logserver = null;
        }
        
        QueueConsumerThreadPool service = BusinessLogicModule.create(QueueConsumerThreadPool.class);
        service.shutdown();


        // A scheduler shutdown error is logged and swallowed, so the cache, the module and the JMX
        // beans are still cleaned up.
        try {
            BusinessLogicModule.create(LemaQuartzScheduler.class).shutdown();
        } catch (SchedulerException ex) {
            log.error(ex);
        }

        IdTextCache idTextCache = BusinessLogicModule.create(IdTextCache.class);
        idTextCache.clear();

        BusinessLogicModule.shutdown();

        // Uses the same ServerConfig database name as at startup to rebuild the MBean names to
        // remove.
        hibernateJmxStoppen(BusinessLogicModule.create(ServerConfig.class));
        
        super.contextDestroyed(ce);
        log.info("Shutdown abgeschlossen.");
    }

    /**
     * Aufgaben werden geladen und starten automatisch.
     */
    private void startQuartz() {
        // A start failure is logged and rethrown as RuntimeException. This aborts
        // contextInitialized before the Guice listener setup and the log server.
        LemaQuartzScheduler scheduler = BusinessLogicModule.create(LemaQuartzScheduler.class);
        try {

            scheduler.start();
            log.info("Quartz wurde gestartet.");
        } catch (SchedulerException ex) {
            log.info("Quartz wurde nicht gestartet.", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Registers nothing when the entity provider has no SessionFactory. Otherwise it registers the
     * Hibernate statistics and service beans, the LemaStatus bean, and one LemaIdCache bean per
     * IdTextEnum constant. Any exception, such as a name already registered, stops the remaining
     * registrations and is only logged, while beans registered before it stay in place.
     */
    private void hibernateJmxStarten(ServerConfig config) {
        try {
            MyEntityProvider myEntityProvider = BusinessLogicModule.create(MyEntityProvider.class);
            SessionFactory sessionFactory = myEntityProvider.getSessionFactory();
            if (sessionFactory != null) {
                MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
                ObjectName on = new ObjectName(HIBERNATE_STATISTICS + config.getDatabaseName());
                ObjectName onH = new ObjectName(HIBERNATE_SERVICE + config.getDatabaseName());
                ObjectName lemaStatusObjectName = new ObjectName(config.getDatabaseName() + LEMA_STATUS);

                StatisticsService mBean = new StatisticsService();
                HibernateService hBean = new HibernateService();
                LemaStatusMBean lemaStatus = BusinessLogicModule.getInjector().getInstance(LemaStatus.class);
                
                hBean.start();
                // Enabled after setSessionFactory, which swaps in the factory's own statistics.
                mBean.setSessionFactory(sessionFactory);
                mBean.setStatisticsEnabled(true);

                mbeanServer.registerMBean(mBean, on);
                mbeanServer.registerMBean(hBean, onH);
                mbeanServer.registerMBean(lemaStatus, lemaStatusObjectName);

                // Each cache bean is given its enum constant via setKey before it is registered
                // under that constant's name.
                for (IdTextEnum t : IdTextEnum.values()) {
                    ObjectName lemaIdCache = new ObjectName(config.getDatabaseName() + LEMA_ID_CACHE + t.name());
                    LemaIdCache cache = BusinessLogicModule.getInjector().getInstance(LemaIdCache.class);
                    cache.setKey(t);

                    mbeanServer.registerMBean(cache, lemaIdCache);
                }
            }

        } catch (Exception e) {
            log.error("Error registering Hibernate StatisticsService [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Removes the same set of names that hibernateJmxStarten builds; an error stops the remaining
     * removals and is only logged.
     */
    private void hibernateJmxStoppen(ServerConfig config) {
        try {
            MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
            unregister(mbeanServer, new ObjectName(HIBERNATE_STATISTICS + config.getDatabaseName()));
            unregister(mbeanServer, new ObjectName(HIBERNATE_SERVICE + config.getDatabaseName()));
            unregister(mbeanServer, new ObjectName(config.getDatabaseName() + LEMA_STATUS));

            for (IdTextEnum t : IdTextEnum.values()) {
                unregister(mbeanServer, new ObjectName(config.getDatabaseName() + LEMA_ID_CACHE + t.name()));
            }

        } catch (Exception e) {
            log.error("Error registering Hibernate StatisticsService [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Names that were never registered, for example because the SessionFactory was null, are
     * skipped instead of raising InstanceNotFoundException.
     */
    private void unregister(MBeanServer mbeanServer, ObjectName on) throws MBeanRegistrationException, InstanceNotFoundException {
        if (mbeanServer.isRegistered(on)) {
            mbeanServer.unregisterMBean(on);
        }
    }

    /**
     * Hands the business module's injector to the Guice servlet listener.
     */
    @Override
    protected Injector getInjector() {
        return BusinessLogicModule.getInjector();
    }
}
