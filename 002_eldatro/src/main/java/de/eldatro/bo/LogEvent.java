/*
 * JPA entity for one stored log event: fixed columns hold instance, times, level and sender data,
 * while every text attribute is kept as a numeric id into its own text table. getId(IdTextEnum)
 * and setId(IdTextEnum, Number) give uniform access to those id columns by text kind, and get
 * resolves an id back to its text through an IdTextCache. The transient label and rule live only
 * in memory. The named queries select events by instance and datumUnique range, by attached label,
 * or aggregate per instance.
 */
package de.eldatro.bo;

import de.eldatro.bo.idtext.IdText;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.ui.shared.ErrorLevelEnum;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Ein gespeichertes Log-Event. Die Texte stehen als Ids in Spalten, die wie ihre Texttabelle
 * heissen.
 */
@Entity
@Table(name = "logevent", uniqueConstraints = @UniqueConstraint(columnNames = { "instanz", "datumUnique" }))
@NamedQueries({
        // countInstanzDatum and alleZuInstanzDatumVonBis use between, so both bounds are
        // inclusive; tail and tailUser use a strict greater-than, so passing the datumUnique of
        // the last seen event returns only newer ones. countEventsGroupByInstanz returns rows of
        // instance, count and highest datumUnique rather than entities.
        @NamedQuery(name = "LogEvent.countInstanzDatum", query = "select count(e) from LogEvent e where e.instanz = :instanzId and e.datumUnique between :datumUniqueBegin and :datumUniqueEnd"),
        @NamedQuery(name = "LogEvent.mitEvent", query = "select e from LogEvent e, BezEventLabelLogEvent b where b.idLogEvent = e.id and b.idEventLabel = :labelId order by e.datumUnique desc"),
        @NamedQuery(name = "LogEvent.alleMitLabel", query = "select e from LogEvent e where exists (select b.id from BezEventLabelLogEvent b where b.idLogEvent = e.id)"),
        @NamedQuery(name = "LogEvent.alleEventsZuInstanzMitLevel", query = "select e from LogEvent e where e.instanz = :instanzId and e.level >= :level"),
        @NamedQuery(name = "LogEvent.tail", query = "select e from LogEvent e where e.instanz = :instanzId and e.datumUnique > :datumUnique order by e.datumUnique"),
        @NamedQuery(name = "LogEvent.tailUser", query = "select e from LogEvent e where e.instanz = :instanzId and e.datumUnique > :datumUnique and e.userId = :user order by e.datumUnique"),
        @NamedQuery(name = "LogEvent.alleZuInstanzDatumVonBis", query = "select e from LogEvent e where e.instanz = :instanzId and e.datumUnique between :datumUniqueBegin and :datumUniqueEnd order by e.datumUnique"),
        @NamedQuery(name = "LogEvent.countEventsGroupByInstanz", query = "select e.instanz, count(e), max(e.datumUnique) from LogEvent e group by e.instanz") })
public class LogEvent implements HasId<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    // Generated by the persistence provider on persist; there is no setter, so a new event has a
    // null id until then.
    @Id
    @GeneratedValue
    private Long id;
    private int instanz;
    private long datum;
    // Covered together with instanz by the unique constraint, so no two stored events of one
    // instance may share this value; all range and tail queries filter and sort on it rather than
    // on datum.
    private long datumUnique;
    private int level;
    private Integer line;
    private int instanzSenderNr;
    private String hostname;
    private String version;

    // Text-id columns: each holds the id of a row in the text table of its kind, or null when the
    // event has no such text. Most are Integer, while sessionId, meldungLang and
    // exceptionStacktrace are Long.
    private Integer klasse;
    private Integer modul;
    @Column(name = "userid")
    private Integer userId;
    private Integer subKomponente;
    private Integer klassifizierung;
    private Long sessionId;
    private Integer serverId;
    private Integer clientId;
    private Integer methodName;
    private Integer threadName;
    private Integer exceptionKlasse;
    private Integer exceptionMeldung;
    private Integer meldungKurz;
    private Long meldungLang;
    private Long exceptionStacktrace;

    // vom LabelCache gesetzt
    @Transient
    private Long label;
    @Transient
    private Integer rule;

    /**
     * Id des Textes dieser Art, oder null.
     */
    public Number getId(IdTextEnum type) {
        // Any kind without its own case, including ExceptionStacktrace, falls to the default and
        // returns exceptionStacktrace.
        switch (type) {
            case Klasse: return klasse;
            case Modul: return modul;
            case User: return userId;
            case SubKomponente: return subKomponente;
            case Klassifizierung: return klassifizierung;
            case SessionId: return sessionId;
            case ServerId: return serverId;
            case ClientId: return clientId;
            case MethodName: return methodName;
            case ThreadName: return threadName;
            case ExceptionKlasse: return exceptionKlasse;
            case ExceptionMeldung: return exceptionMeldung;
            case MeldungKurz: return meldungKurz;
            case MeldungLang: return meldungLang;
            default: return exceptionStacktrace;
        }
    }

    public void setId(IdTextEnum type, Number id) {
        // Both conversions are computed up front and each case picks the one matching its column
        // width; a long passed for an Integer column is narrowed by intValue, so only values
        // within int range keep their value. Example: setId(Modul, 7L) stores Integer 7, and a
        // null id clears the column.
        Integer i = id == null ? null : id.intValue();
        Long l = id == null ? null : id.longValue();
        switch (type) {
            case Klasse: klasse = i; break;
            case Modul: modul = i; break;
            case User: userId = i; break;
            case SubKomponente: subKomponente = i; break;
            case Klassifizierung: klassifizierung = i; break;
            case SessionId: sessionId = l; break;
            case ServerId: serverId = i; break;
            case ClientId: clientId = i; break;
            case MethodName: methodName = i; break;
            case ThreadName: threadName = i; break;
            case ExceptionKlasse: exceptionKlasse = i; break;
            case ExceptionMeldung: exceptionMeldung = i; break;
            case MeldungKurz: meldungKurz = i; break;
            case MeldungLang: meldungLang = l; break;
            // As in getId, any kind without its own case writes exceptionStacktrace.
            default: exceptionStacktrace = l;
        }
    }

    /**
     * Der Text dieser Art aus dem Cache, oder null.
     */
    public IdText<?> get(IdTextEnum type, IdTextCache cache) {
        // getId may return null here, and that null is passed on to the cache as is.
        return cache.get(type, getId(type));
    }

    public ErrorLevelEnum getLevelEnum() {
        return ErrorLevelEnum.get(level);
    }

    @Override
    public Long getId() {
        return id;
    }

    public int getInstanz() {
        return instanz;
    }

    public void setInstanz(int instanz) {
        this.instanz = instanz;
    }

    public long getDatum() {
        return datum;
    }

    public void setDatum(long datum) {
        this.datum = datum;
    }

    public long getDatumUnique() {
        return datumUnique;
    }

    public void setDatumUnique(long datumUnique) {
        this.datumUnique = datumUnique;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        this.line = line;
    }

    public int getInstanzSenderNr() {
        return instanzSenderNr;
    }

    public void setInstanzSenderNr(int instanzSenderNr) {
        this.instanzSenderNr = instanzSenderNr;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getModul() {
        return modul;
    }

    public Integer getUserId() {
        return userId;
    }

    public Long getMeldungLang() {
        return meldungLang;
    }

    public Long getExceptionStacktrace() {
        return exceptionStacktrace;
    }

    public Long getLabel() {
        return label;
    }

    public void setLabel(Long label) {
        this.label = label;
    }

    public Integer getRule() {
        return rule;
    }

    public void setRule(Integer rule) {
        this.rule = rule;
    }

    @Override
    public int hashCode() {
        // Before the id is assigned the hash is identity-based, afterwards it is the id's hash, so
        // the value changes on persist; put events into hash-based collections only once they have
        // an id.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two events without id are equal only when they are the same instance; events with an id
        // compare by id alone.
        return obj instanceof LogEvent && id != null && id.equals(((LogEvent) obj).id);
    }

    @Override
    public String toString() {
        // Prints only id, instanz and datumUnique; the text ids are not resolved here.
        return "LogEvent [id=" + id + ", instanz=" + instanz + ", datumUnique=" + datumUnique + "]";
    }
}
