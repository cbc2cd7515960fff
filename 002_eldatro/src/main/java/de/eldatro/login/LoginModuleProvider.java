package de.eldatro.login;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import de.eldatro.config.ServerConfig;
import de.eldatro.server.api.login.LoginModule;

import org.apache.log4j.Logger;

/**
 * Der LoginProvider liest das Paramter {@link ServerConfig#getLoginModuleClass()} ein und instanziert diese Klasse als {@link LoginModule}. Gibt
 * {@link ServerConfig#getLoginModuleClass()} {@code null} oder leer zurück, so wird der {@link DefaultLoginModule} als {@link LoginModule}
 * verwendet <br>
 * <br>
 * Ist die Klasse nicht gefunden oder kein {@link LoginModule}, wird eine Warnung ausgegeben.
 */
@Singleton
public class LoginModuleProvider implements Provider<LoginModule> {
    private final static Logger log = Logger.getLogger(LoginModuleProvider.class);

    private final LoginModule module;

    @Inject
    public LoginModuleProvider(ServerConfig serverConfig, DefaultLoginModule defaultLoginModule) {
        String loginModuleClass = serverConfig.getLoginModuleClass();

        // The default stays in place unless a configured class is found, implements LoginModule
        // and can be instantiated. Every failure only logs.
        LoginModule moduleFound = defaultLoginModule;
        if (loginModuleClass != null && loginModuleClass.length() > 0) {
            try {
                Class<?> clazz = Class.forName(loginModuleClass);
                if (LoginModule.class.isAssignableFrom(clazz)) {
                    // Class.newInstance needs an accessible no-argument constructor. The instance
                    // is created reflectively, so Guice does not inject it.
                    moduleFound = (LoginModule) clazz.newInstance();
                    log.warn("LoginModule '" + loginModuleClass + "' erfolgreich gesetzt.");
                } else {
                    log.warn("Die Klasse " + loginModuleClass + " ist kein LoginModule.");
                }
            } catch (ClassNotFoundException cfe) {
                log.error("Die Klasse " + loginModuleClass + " wurde nicht gefunden (ClassNotFoundException).");
            } catch (Exception e) {
                log.error("Die Klasse " + loginModuleClass + " konnte nicht instanziert werden.", e);
            }

        } else {
            log.info("Kein LoginModule angegeben; er wird die DEFAULT-Authentifizierung verwendet.");
        }

        // Assigned exactly once, after all fallbacks, so the field can stay final.
        module = moduleFound;
    }

    @Override
    public LoginModule get() {
        return module;
    }

}
