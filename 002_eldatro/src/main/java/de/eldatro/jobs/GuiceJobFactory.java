/*
 * Lets Quartz create each job through the Guice injector, so job classes such as CleanupEventLabel
 * get their constructor dependencies injected.
 */
package de.eldatro.jobs;

import com.google.inject.Inject;
import com.google.inject.Injector;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Quartz JobFactory that takes the jobs from the Guice injector.
 */
public class GuiceJobFactory implements JobFactory {

    private final Injector injector;

    @Inject
    public GuiceJobFactory(Injector injector) {
        this.injector = injector;
    }

    @Override
    public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) {
        // Quartz asks for a job on each firing, so unless the job class is bound as a singleton,
        // every run gets a fresh instance.
        return injector.getInstance(bundle.getJobDetail().getJobClass());
    }
}
