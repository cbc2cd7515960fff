/*
 * Immutable, serializable description of a log sender. It holds the application name, a numeric
 * environment, the application and sender versions, the host, a beacon flag and an ExtraInfo
 * snapshot. toStringKurz gives the short key and toStringZusatztext the details, and toString
 * joins the two.
 */
package de.eldatro.appender;

import java.io.Serializable;

/**
 * Erstes Objekt, das ein Client auf den Socket schreibt: wer sendet?
 */
public class Identifikation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String anwendung;
    private final int umgebung;
    private final String applikationVersion;
    private final String hostname;
    private final String logSenderVersion;
    /**
     * Tells the receiver whether this sender uses Beacon messages.
     */
    private final boolean hatBeacon;
    /**
     * Must be serializable along with this object; ExtraInfo is.
     */
    private final ExtraInfo extraInfo;

    public Identifikation(String anwendung, int umgebung, String applikationVersion, String hostname,
            String logSenderVersion, boolean hatBeacon, ExtraInfo extraInfo) {
        this.anwendung = anwendung;
        this.umgebung = umgebung;
        this.applikationVersion = applikationVersion;
        this.hostname = hostname;
        this.logSenderVersion = logSenderVersion;
        this.hatBeacon = hatBeacon;
        this.extraInfo = extraInfo;
    }

    public String getAnwendung() {
        return anwendung;
    }

    public int getUmgebung() {
        return umgebung;
    }

    public String getApplikationVersion() {
        return applikationVersion;
    }

    public String getHostname() {
        return hostname;
    }

    public String getLogSenderVersion() {
        return logSenderVersion;
    }

    public boolean isHatBeacon() {
        return hatBeacon;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    /**
     * Schluessel aus Anwendung und Umgebung, z.B. "SHOP-2".
     */
    public String toStringKurz() {
        return anwendung + "-" + umgebung;
    }

    public String toStringZusatztext() {
        // Example: "Version=1.0, Host=h1, LogSender=s1, Beacon=true".
        return "Version=" + applikationVersion + ", Host=" + hostname + ", LogSender=" + logSenderVersion + ", Beacon=" + hatBeacon;
    }

    @Override
    public String toString() {
        // Example: "SHOP-2 (Version=1.0, Host=h1, ...)", i.e. the short key followed by the
        // details in parentheses.
        return toStringKurz() + " (" + toStringZusatztext() + ")";
    }
}
