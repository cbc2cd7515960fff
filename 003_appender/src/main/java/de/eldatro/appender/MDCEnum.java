package de.eldatro.appender;

import org.apache.log4j.MDC;

/**
 * Enum für gültige MDC-Keys
 * 
 */
public enum MDCEnum {
    /**
     * The constant names are used as the MDC keys and must stay equal to the strings in MDCKey.
     */
    modul,subkomp,user,session,type,serverId,clientId;
    
    /**
     * Put a context value, identified by the name of this constant,
     * into the current thread's context map. 
     * 
     * @param text the value to put in the MDC 
     */
    @Deprecated
    public void put(String text) {
        MDC.put(this.name(), text);
    }

}
