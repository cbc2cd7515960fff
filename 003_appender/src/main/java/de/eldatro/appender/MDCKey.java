/*
 * Holds the seven MDC key names as string constants. Each value equals a constant name of MDCEnum,
 * so both address the same context entries.
 */
package de.eldatro.appender;

/**
 * Konstanten für gültige MDC-Keys
 * 
 */
public abstract class MDCKey {

    public static final String MODUL = "modul";
    public static final String SUBKOMPONENT = "subkomp";
    public static final String USER = "user";
    public static final String SESSION = "session";
    public static final String TYPE = "type";
    public static final String SERVER_ID = "serverId";
    public static final String CLIENT_ID = "clientId";
    
}
