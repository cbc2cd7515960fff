/*
 * Static helper that reads the application version from a classpath properties file.
 */
package de.eldatro.ui.shared;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Liest die Version aus der Datei version.properties im Klassenpfad.
 */
public final class VersionHelper {

    private VersionHelper() {
    }

    public static String getVersionFromFile() {
        Properties props = new Properties();
        // The resource is read anew on each call; a file without a "version" key yields null.
        try (InputStream in = VersionHelper.class.getResourceAsStream("/version.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("version.properties nicht lesbar", e);
        }
        return props.getProperty("version");
    }
}
