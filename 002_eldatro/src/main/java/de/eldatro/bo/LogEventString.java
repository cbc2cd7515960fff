/*
 * Mutable carrier for one received event whose text attributes are still strings, kept per text
 * kind. create sets the fixed values and the Klasse text, further setters fill the other kinds,
 * and setValidateLabel decides whether labelling applies. Once the caller has built a text-to-id
 * lookup per kind, toLogEvent copies the fixed values into a new LogEvent and replaces each text
 * by its id.
 */
package de.eldatro.bo;

import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.ui.shared.ErrorLevelEnum;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * Ein empfangenes Event mit seinen Texten, bevor die Texte zu Ids werden.
 */
public class LogEventString {
    /**
     * EnumMap iterates in enum declaration order and holds at most one text per kind; setting a
     * kind again replaces the earlier text.
     */
    private final EnumMap<IdTextEnum, String> map = new EnumMap<IdTextEnum, String>(IdTextEnum.class);
    private final ErrorLevelEnum level;
    private final Integer instanz;
    private final String anwendung;
    private final int umgebung;
    private final String version;
    private final String hostname;
    private long datum;
    private int instanzSenderNr;
    private Integer line;
    private boolean validateLabel;

    private LogEventString(ErrorLevelEnum level, long datum, Integer instanz, String anwendung, int umgebung, String version, String hostname) {
        this.level = level;
        this.datum = datum;
        this.instanz = instanz;
        this.anwendung = anwendung;
        this.umgebung = umgebung;
        this.version = version;
        this.hostname = hostname;
    }

    public static LogEventString create(ErrorLevelEnum level, long datum, String klasse, Integer instanz, String anwendung, int umgebung, String version,
            String hostname) {
        LogEventString back = new LogEventString(level, datum, instanz, anwendung, umgebung, version, hostname);
        back.set(IdTextEnum.Klasse, klasse);
        return back;
    }

    /**
     * Labeln nur, wenn der Label-Generator der Anwendung an ist und das Level ihr Minimum erreicht.
     */
    public void setValidateLabel(AnwendungInstanz instanz) {
        // Example: generator active with minimum level 3 and an event of level 2 gives false,
        // level 3 or higher gives true; an inactive generator gives false at any level.
        setValidateLabel(instanz.getAnwendung().isLabelGeneratorActive()
                && level.getLevel() >= instanz.getAnwendung().getLabelGeneratorMinimumLevel());
    }

    public void setValidateLabel(boolean validateLabel) {
        this.validateLabel = validateLabel;
    }

    public boolean isValidateLabel() {
        return validateLabel;
    }

    /**
     * Neues LogEvent; die Texte werden ueber ids (Text zu Id je Art) zu Ids.
     */
    public LogEvent toLogEvent(EntityManager em, HashMap<IdTextEnum, HashMap<String, Number>> ids) {
        // datumUnique is not set here and stays 0 on the new event until the caller assigns it.
        LogEvent e = new LogEvent();
        e.setInstanz(instanz);
        e.setDatum(datum);
        e.setLevel(level.getLevel());
        e.setLine(line);
        e.setInstanzSenderNr(instanzSenderNr);
        e.setHostname(hostname);
        e.setVersion(version);
        // Entries whose text is null are skipped, leaving that id column null. For every other
        // entry ids must hold an inner map for its kind, and a text absent from that inner map
        // sets a null id.
        for (Map.Entry<IdTextEnum, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                e.setId(entry.getKey(), ids.get(entry.getKey()).get(entry.getValue()));
            }
        }
        return e;
    }

    public String get(IdTextEnum e) {
        return map.get(e);
    }

    public void set(IdTextEnum e, String text) {
        map.put(e, text);
    }

    public Map<IdTextEnum, String> getMap() {
        return map;
    }

    public void setModul(String modul) {
        set(IdTextEnum.Modul, modul);
    }

    public void setKlassifizierung(String klassifizierung) {
        set(IdTextEnum.Klassifizierung, klassifizierung);
    }

    public String getSessionId() {
        return get(IdTextEnum.SessionId);
    }

    public void setSessionId(String sessionId) {
        set(IdTextEnum.SessionId, sessionId);
    }

    public void setMeldungKurz(String meldungKurz) {
        set(IdTextEnum.MeldungKurz, meldungKurz);
    }

    public String getMeldungLang() {
        return get(IdTextEnum.MeldungLang);
    }

    public void setMeldungLang(String meldungLang) {
        set(IdTextEnum.MeldungLang, meldungLang);
    }

    public String getExceptionStacktrace() {
        return get(IdTextEnum.ExceptionStacktrace);
    }

    public void setExceptionStacktrace(String exceptionStacktrace) {
        set(IdTextEnum.ExceptionStacktrace, exceptionStacktrace);
    }

    public long getDatum() {
        return datum;
    }

    /**
     * Besides line, instanzSenderNr and validateLabel, datum is the only fixed value that can
     * change after creation.
     */
    public void setDatum(long datum) {
        this.datum = datum;
    }

    public Integer getInstanz() {
        return instanz;
    }

    public String getAnwendung() {
        return anwendung;
    }

    public int getUmgebung() {
        return umgebung;
    }

    /**
     * Stays 0 when never set, and toLogEvent copies that 0.
     */
    public void setInstanzSenderNr(int instanzSenderNr) {
        this.instanzSenderNr = instanzSenderNr;
    }

    /**
     * Boxes into the Integer field; until called, line stays null and toLogEvent copies null.
     */
    public void setLine(int line) {
        this.line = line;
    }
}
