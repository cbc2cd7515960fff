/*
 * Builds and holds one Guice injector for the whole process. startup, inject and create all go
 * through createInjector, which builds the injector only while none exists, so the first caller's
 * socket flag and extra modules apply until shutdown clears it. configure creates the entity
 * provider for the "lema" unit and keeps it in a static field so shutdown can close its factory.
 * Bindings for the port, the connection-task factory and the sender-queue factory exist only when
 * the socket flag was true.
 */
package de.eldatro.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.assistedinject.FactoryProvider;

import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.jobs.GuiceJobFactory;
import de.eldatro.login.LoginModuleProvider;
import de.eldatro.net.ClientReaderConnectionFactory;
import de.eldatro.net.ClientReaderConnectionTask;
import de.eldatro.queue.sender.SenderQueue;
import de.eldatro.queue.sender.SenderQueueFactory;
import de.eldatro.server.api.login.LoginModule;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.quartz.spi.JobFactory;

public class BusinessLogicModule extends AbstractModule {

    private final boolean startupSocket;

    public BusinessLogicModule(boolean startupSocket) {
        this.startupSocket = startupSocket;
    }

    @Override
    public void configure() {


        // Every configure run, and so every new injector, creates a new factory and replaces the
        // static reference that shutdown closes.
        providerLogweb = new MyEntityProvider("lema");
        
        bind(JobFactory.class).to(GuiceJobFactory.class);
        bind(LoginModule.class).toProvider(LoginModuleProvider.class);

        // The same instance is bound both as itself and as the EntityManager provider, so each
        // injected EntityManager is a new manager from that one factory.
        bind(MyEntityProvider.class).toInstance(providerLogweb);
        bind(EntityManager.class).toProvider(providerLogweb);
        bind(IdTextCache.class);
        if (startupSocket) {
            // Injected wherever an Integer annotated with @Port is requested.
            bind(Integer.class).annotatedWith(Port.class).toInstance(50233);
            // Assisted injection: the generated factory builds tasks from its method arguments
            // plus injected dependencies.
            bind(ClientReaderConnectionFactory.class).toProvider(
                    FactoryProvider.newFactory(ClientReaderConnectionFactory.class, ClientReaderConnectionTask.class));
            bind(SenderQueueFactory.class).toProvider(FactoryProvider.newFactory(SenderQueueFactory.class, SenderQueue.class));
        }
    }
    private static Injector injector;
    private static MyEntityProvider providerLogweb;

    public static Injector getInjector() {
        return injector;
    }

    public static void inject(Object toInject) {
        // Builds the injector with socket bindings off if none exists yet.
        createInjector(false);
        injector.injectMembers(toInject);
    }

    @SuppressWarnings({"javadoc", "unchecked"})
    public synchronized static <T> T create(Class<T> clazz) {
        createInjector(false);
        return injector.getInstance(clazz);
    }

    /**
     * Extra modules come before this module; Guice rejects the injector if any of them binds a key
     * this module also binds.
     */
    private synchronized static void createInjector(boolean startupSocket, Module... extra) {
        if (injector == null) {

            List<Module> modules = new ArrayList<Module>();
            for (Module module : extra) {
                modules.add(module);
            }
            modules.add(new BusinessLogicModule(startupSocket));
            injector = Guice.createInjector(modules);
        }

    }

    public static void startup(boolean startupSocket, Module... extra) {
        createInjector(startupSocket, extra);
    }

    public static void shutdown() {
        if (providerLogweb != null) {
            providerLogweb.shutdown();
        }

        // The next create, inject or startup call builds a fresh injector and a fresh entity
        // factory.
        injector = null;
    }
}
