/*
 * JPA entity describing one client socket connection: identity and environment of the client,
 * connection times, event count and the disconnection cause. It only stores values; nothing here
 * computes duration or counts from other fields. The named query lists the connections of one
 * instance newest first by connectionBegin.
 */
package de.eldatro.bo;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * Eine Socket-Verbindung eines Clients: wer, wie lange, wie viele Events, warum beendet.
 */
@Entity
@NamedQuery(name = "ProviderConnection.alle", query = "select p from ProviderConnection p where p.instanz = :instanz order by p.connectionBegin desc")
public class ProviderConnection implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Generated on persist; with no setter, the id is null until then.
     */
    @Id
    @GeneratedValue
    private Long id;
    /**
     * int fields such as this default to 0 on a new instance, while boxed fields like maxMemory
     * stay null until set.
     */
    private int anzahlEvents;
    /**
     * The property name appVerion is used as is by getter, setter and the default column mapping,
     * so renaming it changes the persistent attribute.
     */
    private String appVerion;
    private boolean beacon;
    private String clientHostname;
    /**
     * Stored next to connectionBegin; this class does not relate the two times.
     */
    private Timestamp clientTime;
    private Long maxMemory;
    /**
     * Stored independently of connectionBegin and connectionEnde, so callers must keep it
     * consistent: a begin at 10:00:00 and an end at 10:01:30 should give 90.
     */
    private int connectedInSeconds;
    private Timestamp connectionBegin;
    private Timestamp connectionEnde;
    /**
     * Declared with 1000 characters, like userDir.
     */
    @Column(length = 1000)
    private String disconnectionCause;
    private String fileEncoding;
    /**
     * Plain instance id that the named query filters on, not a mapped relation.
     */
    private int instanz;
    /**
     * Class path values can be long, so the column uses the database text type instead of a
     * bounded length.
     */
    @Column(columnDefinition = "text")
    private String javaClassPath;
    private String javaClassVersion;
    private String javaVersion;
    private String logVersion;
    private String osName;
    private String osVersion;
    private String userName;
    @Column(length = 1000)
    private String userDir;
    private String osArch;
    private String userCountry;
    private String userLanguage;
    private int senderNr;
    private int trashOldEvents;

    public Long getId() {
        return id;
    }

    public int getAnzahlEvents() {
        return anzahlEvents;
    }

    /**
     * Overwrites the count rather than adding to it.
     */
    public void setAnzahlEvents(int anzahlEvents) {
        this.anzahlEvents = anzahlEvents;
    }

    public String getAppVerion() {
        return appVerion;
    }

    public void setAppVerion(String appVerion) {
        this.appVerion = appVerion;
    }

    public boolean isBeacon() {
        return beacon;
    }

    public void setBeacon(boolean beacon) {
        this.beacon = beacon;
    }

    public String getClientHostname() {
        return clientHostname;
    }

    public void setClientHostname(String clientHostname) {
        this.clientHostname = clientHostname;
    }

    public Timestamp getClientTime() {
        return clientTime;
    }

    public void setClientTime(Timestamp clientTime) {
        this.clientTime = clientTime;
    }

    public Long getMaxMemory() {
        return maxMemory;
    }

    /**
     * Accepts null, which leaves the memory value absent.
     */
    public void setMaxMemory(Long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public int getConnectedInSeconds() {
        return connectedInSeconds;
    }

    public void setConnectedInSeconds(int connectedInSeconds) {
        this.connectedInSeconds = connectedInSeconds;
    }

    public Timestamp getConnectionBegin() {
        return connectionBegin;
    }

    /**
     * Orders the named query; a null value sorts by the database's null ordering.
     */
    public void setConnectionBegin(Timestamp connectionBegin) {
        this.connectionBegin = connectionBegin;
    }

    public Timestamp getConnectionEnde() {
        return connectionEnde;
    }

    public void setConnectionEnde(Timestamp connectionEnde) {
        this.connectionEnde = connectionEnde;
    }

    public String getDisconnectionCause() {
        return disconnectionCause;
    }

    public void setDisconnectionCause(String disconnectionCause) {
        this.disconnectionCause = disconnectionCause;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public int getInstanz() {
        return instanz;
    }

    /**
     * The named query compares this value, so a connection saved with another instance does not
     * appear in this instance's list.
     */
    public void setInstanz(int instanz) {
        this.instanz = instanz;
    }

    public String getJavaClassPath() {
        return javaClassPath;
    }

    public void setJavaClassPath(String javaClassPath) {
        this.javaClassPath = javaClassPath;
    }

    public String getJavaClassVersion() {
        return javaClassVersion;
    }

    public void setJavaClassVersion(String javaClassVersion) {
        this.javaClassVersion = javaClassVersion;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getLogVersion() {
        return logVersion;
    }

    public void setLogVersion(String logVersion) {
        this.logVersion = logVersion;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDir() {
        return userDir;
    }

    public void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public void setUserCountry(String userCountry) {
        this.userCountry = userCountry;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    public int getSenderNr() {
        return senderNr;
    }

    public void setSenderNr(int senderNr) {
        this.senderNr = senderNr;
    }

    public int getTrashOldEvents() {
        return trashOldEvents;
    }

    /**
     * Stored as given; the class applies no range check.
     */
    public void setTrashOldEvents(int trashOldEvents) {
        this.trashOldEvents = trashOldEvents;
    }
}
