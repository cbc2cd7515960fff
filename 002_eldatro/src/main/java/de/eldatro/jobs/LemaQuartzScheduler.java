/*
 * Builds and starts the Quartz scheduler: start creates a scheduler, installs the Guice-backed
 * JobFactory, loads jobs and triggers from quartz_jobs.xml and only then starts it, while shutdown
 * stops it again. Both methods are synchronized, so a start and a shutdown never overlap.
 */
package de.eldatro.jobs;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.CascadingClassLoadHelper;
import org.quartz.spi.JobFactory;
import org.quartz.xml.XMLSchedulingDataProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz scheduler of the server: jobs come from the JobFactory, jobs and triggers from quartz_jobs.xml.
 */
@Singleton
public class LemaQuartzScheduler {

    private static final String JOBS_DATEI = "quartz_jobs.xml";

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final JobFactory jobFactory;
    /**
     * Null until start succeeds and again after shutdown; only a scheduler that has fully started
     * is stored.
     */
    private Scheduler scheduler;

    @Inject
    public LemaQuartzScheduler(JobFactory jobFactory) {
        this.jobFactory = jobFactory;
    }

    public synchronized void start() throws SchedulerException {
        Scheduler neu = new StdSchedulerFactory().getScheduler();
        // Set before any job is scheduled, so every firing creates its job through Guice.
        neu.setJobFactory(jobFactory);
        log.info("Aufgaben werden geladen");
        CascadingClassLoadHelper classLoadHelper = new CascadingClassLoadHelper();
        // Must be initialized before the processor uses it to find quartz_jobs.xml on the
        // classpath.
        classLoadHelper.initialize();
        try {
            // The processor validates against the xsd inside the quartz jar, no network access.
            XMLSchedulingDataProcessor processor = new XMLSchedulingDataProcessor(classLoadHelper);
            processor.processFileAndScheduleJobs(JOBS_DATEI, neu);
        } catch (SchedulerException e) {
            // A failed load shuts the new scheduler down, so no half-configured scheduler is left
            // behind; other exceptions are wrapped so callers only handle SchedulerException.
            neu.shutdown(false);
            throw e;
        } catch (Exception e) {
            neu.shutdown(false);
            throw new SchedulerException("Aufgaben aus " + JOBS_DATEI + " nicht geladen", e);
        }
        neu.start();
        // Assigned only after start, so shutdown never sees a scheduler that failed to load.
        scheduler = neu;
    }

    public synchronized void shutdown() throws SchedulerException {
        if (scheduler != null) {
            // Waits until running jobs are finished.
            scheduler.shutdown(true);
            scheduler = null;
        }
    }
}
