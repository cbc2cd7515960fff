/*
 * Loads the server settings once into final fields and then only hands them out through getters.
 * The Key enum gives each setting its storage key, description, default text and a flag for
 * whether it can be applied without a restart. The injected constructor reads every Key constant
 * through ConfigurationDao.findOrCreate, which stores the enum default for any key not yet in the
 * database. It then parses the stored text into int, boolean or String fields. The no-argument
 * constructor skips the database and sets the same fields directly.
 */
package de.eldatro.config;

import com.google.inject.Inject;

import de.eldatro.bo.Configuration;
import de.eldatro.dao.ConfigurationDao;
import de.eldatro.ui.shared.VersionHelper;

/**
 * Provide the final configuration, which is used by other code.
 * 
 */
public class ServerConfig {

  /**
   * The first argument is the primary key findOrCreate looks up, and the third is written as both
   * value and default when no row exists yet. Renaming a key string therefore makes the next
   * lookup miss and insert a fresh row with defaults, while the row under the old key stays
   * untouched.
   */
  public enum Key {
    MODULE_EXTRACT_PATTERN(
        "moduleExtractPattern",
        "RegExp zum Extrahieren des Moduls",
        ""),
    MODULE_DELETE_FIRST_CHARACTER(
        "moduleDeleteFirstCharacter",
        "delete first character",
        "false"),
    LOGIN_MODULE_CLASS(
        "loginModuleClass",
        "Login Module ClassName",
        ""),
    SOCKET_LISTENING_PORT(
        "socketListeningPort",
        "Socket for LemaAppender, see log4j.properties",
        "50233"),
    /**
     * The default comes from the JVM's java.io.tmpdir property and is read once, when the enum is
     * initialised.
     */
    TEMP_DIR(
        "tempDir",
        "Server TmpDir",
        System.getProperty("java.io.tmpdir")),
    /**
     * Only constants given a trailing true are flagged as changeable without a restart: this one,
     * SERVER_NAME, SMTPSERVER, NOTIFICATION_EMAIL and MAX_SOCKET_CONNECTIONS. All others go
     * through the three-argument constructor.
     */
    SERVER_PORT(
        "serverPort",
        "HTTP Port Lema Server",
        "8080",
        true),
    SERVER_NAME(
        "serverName",
        "Hostname/DNS Name",
        "localhost",
        true),
    DATABASE_NAME(
        "databaseName",
        "Datenbankname",
        "lema"),
    SMTPSERVER(
        "smtpserver",
        "Mail Notification Server",
        "localhost",
        true),
    NOTIFICATION_EMAIL(
        "notificationEmail",
        "Sender Address, Emailnotification",
        "mail@localhost",
        true),
    MAX_SOCKET_CONNECTIONS(
        "maxSocketConnections",
        "Maximale Anzahl von Socketconnections",
        "200",
        true), 
    /**
     * The default is computed when the enum is initialised. Because findOrCreate writes a default
     * only when the row is missing, the stored value stays whatever the first run wrote, even if
     * the version from file later differs.
     */
    LEMA_VERSION(
        "lemaVersion",
        "Datenbankversion",
        VersionHelper.getVersionFromFile().toString()),
    SOCKET_BACKLOG(
        "socketBacklogSize",
        "Laenge der Queue von Connection, die noch nicht verarbeitet wurden",
        "50"),
    EVENT_LABEL_MAXIMUM_SIZE(
        "eventLabelMaximumSize",
        "Anzahl, ab der LogEvents in Labels historisiert werden",
        "1000"),
    EVENT_LABEL_LIVE_OVERFLOW(
        "eventLabelLiveOverflow",
        "Anzahl, die beim Live-Historisieren der Events ueber der maximalgroesse sein muss",
        "250"),
    REMOVE_OLD_LABELS_AFTER_DAYS(
        "removeOldLabelsAfterDays",
        "Nach dieser Anzahl von Tagen werden inaktive EventLabels geloescht",
        "200")
    ;
    

    private final String key;
    private final String description;
    private final String defaultValue;
    /**
     * Kann der Wert zur Laufzeit in die einzelnen Komponenten gesetzt werden,
     * ohne dass ein Neustart noetig ist?
     */
    private final boolean canUpdateLife;

    public String getDescription() {
      return description;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    public boolean isCanUpdateLife() {
      return canUpdateLife;
    }

    public String getKey() {
      return key;
    }

    /**
     * Delegates with canUpdateLife set to false.
     */
    private Key(final String key, final String description,
        final String defaultValue) {
      this(key, description, defaultValue, false);
    }

    private Key(final String key, final String description,
        final String defaultValue, boolean canUpdateLife) {
      this.key = key;
      this.description = description;
      this.defaultValue = defaultValue;
      this.canUpdateLife = canUpdateLife;
    }
  };

  private final int serverPort;
  private final int socketListeningPort;
  private final String notificationEmail;
  private final String smtpServer;
  private final String serverName;
  private final String tempDir;
  private final String loginModuleClass;
  /**
   * Boxed, but both constructors assign a primitive boolean here, so the getter never returns
   * null.
   */
  private final Boolean moduleDeleteFirstCharacter;
  private final String moduleExtractPattern;
  private final int maxSocketConnections;
  private final String lemaVersion;
  private final String databaseName;
  private final int socketBacklogSize;
  private final int eventLabelMaximumSize;
  private final int eventLabelLiveOverflow;
  private final int removeOldLabelsAfterDays;

  /**
   * Each findOrCreate call commits its own insert when a key is missing. If a later value fails to
   * parse, the rows already created stay stored, and the next start reads them back. On an empty
   * database, SERVER_PORT is stored as "8080" and parsed here to 8080.
   */
  @Inject
  public ServerConfig(ConfigurationDao dao) {
    this.serverPort = getValueInt(dao.findOrCreate(Key.SERVER_PORT));
    this.socketListeningPort = getValueInt(dao
        .findOrCreate(Key.SOCKET_LISTENING_PORT));
    this.notificationEmail = getValueString(dao
        .findOrCreate(Key.NOTIFICATION_EMAIL));
    this.smtpServer = getValueString(dao.findOrCreate(Key.SMTPSERVER));
    this.serverName = getValueString(dao.findOrCreate(Key.SERVER_NAME));
    this.databaseName = getValueString(dao.findOrCreate(Key.DATABASE_NAME));
    this.tempDir = getValueString(dao.findOrCreate(Key.TEMP_DIR));
    this.loginModuleClass = getValueString(dao
        .findOrCreate(Key.LOGIN_MODULE_CLASS));
    // Boolean.parseBoolean treats anything other than a case-insensitive "true" (null included) as
    // false, so a bad value silently disables this flag.
    this.moduleDeleteFirstCharacter = getValueBoolean(dao
        .findOrCreate(Key.MODULE_DELETE_FIRST_CHARACTER));
    this.moduleExtractPattern = getValueString(dao
        .findOrCreate(Key.MODULE_EXTRACT_PATTERN));
    this.lemaVersion = getValueString(dao
        .findOrCreate(Key.LEMA_VERSION));
    // A non-numeric or empty stored value makes Integer.parseInt throw NumberFormatException, which
    // aborts construction.
    this.maxSocketConnections = getValueInt(dao.findOrCreate(Key.MAX_SOCKET_CONNECTIONS));
    this.socketBacklogSize = getValueInt(dao.findOrCreate(Key.SOCKET_BACKLOG));
    this.eventLabelMaximumSize = getValueInt(dao.findOrCreate(Key.EVENT_LABEL_MAXIMUM_SIZE));
    this.eventLabelLiveOverflow = getValueInt(dao.findOrCreate(Key.EVENT_LABEL_LIVE_OVERFLOW));
    this.removeOldLabelsAfterDays = getValueInt(dao.findOrCreate(Key.REMOVE_OLD_LABELS_AFTER_DAYS));
  }
  

  public int getEventLabelLiveOverflow() {
    return eventLabelLiveOverflow;
  }


  public int getRemoveOldLabelsAfterDays() {
    return removeOldLabelsAfterDays;
  }


  public int getEventLabelMaximumSize() {
    return eventLabelMaximumSize;
  }
  
  public int getSocketBacklogSize() {
    return socketBacklogSize;
  }

  /**
   * Uses no database and repeats each Key default by hand. A changed default must be edited both
   * in the enum and here, or the two paths give different values.
   */
  public ServerConfig() {
    this.serverPort = 8080;
    this.socketListeningPort = 50233;
    this.notificationEmail = "mail@localhost";
    this.smtpServer = "localhost";
    this.serverName = "localhost";
    this.databaseName = "lema";
    this.tempDir = System.getProperty("java.io.tmpdir");
    this.socketBacklogSize = 50;
    this.loginModuleClass = "";
    this.eventLabelMaximumSize = 1000;
    this.moduleDeleteFirstCharacter = false;
    this.moduleExtractPattern = "";
    this.lemaVersion = VersionHelper.getVersionFromFile().toString();
    this.maxSocketConnections = 200;
    this.eventLabelLiveOverflow = 250;
    this.removeOldLabelsAfterDays = 200;
  }

  public int getServerPort() {
    return serverPort;
  }

  public int getSocketListeningPort() {
    return socketListeningPort;
  }

  public String getNotificationEmail() {
    return notificationEmail;
  }

  public String getSmtpServer() {
    return smtpServer;
  }

  public String getServerName() {
    return serverName;
  }

  public String getTempDir() {
    return tempDir;
  }

  public String getLoginModuleClass() {
    return loginModuleClass;
  }

  public Boolean getModuleDeleteFirstCharacter() {
    return moduleDeleteFirstCharacter;
  }

  public String getModuleExtractPattern() {
    return moduleExtractPattern;
  }

  public String getDatabaseName() {
    return databaseName;
  }


  public String getLemaVersion() {
    return lemaVersion;
  }

  
  /**
   * Returns true only for the text "true" in any case. For example, "yes" or "1" both give false.
   */
  private boolean getValueBoolean(Configuration configuration) {
    return Boolean.parseBoolean(configuration.getValue());
  }

  /**
   * Accepts an optional sign and applies no range check, so a stored "-1" yields -1 for a port or
   * a count. Surrounding spaces make it throw.
   */
  private int getValueInt(Configuration configuration) {
    return Integer.parseInt(configuration.getValue());
  }

  /**
   * Returns the stored text unchanged, with no trimming or default substitution.
   */
  private String getValueString(Configuration configuration) {
    return configuration.getValue();
  }
  
  public int getMaxSocketConnections() {
    return maxSocketConnections;
  }


  
}
