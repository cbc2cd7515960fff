/*
 * Lists every text type a log event can refer to by id, pairing each with its IdText entity class
 * and a maximum text length. Query and table names come from the entity's simple class name, and
 * getZero tells whether the type uses Long or Integer ids; IdTextCache uses that to normalize
 * keys.
 */
package de.eldatro.bo.idtext;

import de.eldatro.bo.MeldungLang;
import de.eldatro.bo.SessionId;

/**
 * Die Textarten eines LogEvents: Entity, Tabelle (= Spalte in logevent) und maximale Laenge.
 */
public enum IdTextEnum {
    Klasse(Klasse.class, 255),
    Modul(Modul.class, 50),
    User(User.class, 100),
    SubKomponente(SubKomponente.class, 100),
    Klassifizierung(Klassifizierung.class, 100),
    SessionId(SessionId.class, 255),
    ServerId(ServerId.class, 100),
    ClientId(ClientId.class, 100),
    MethodName(MethodName.class, 255),
    ThreadName(ThreadName.class, 255),
    ExceptionKlasse(ExceptionKlasse.class, 255),
    ExceptionMeldung(ExceptionMeldung.class, 1000),
    MeldungKurz(MeldungKurz.class, 1000),
    MeldungLang(MeldungLang.class, 1000000),
    /**
     * Backed by the same entity as MeldungLang, so its query is MeldungLang.byText and its table
     * meldunglang.
     */
    ExceptionStacktrace(MeldungLang.class, 1000000);

    private final Class<? extends IdText<? extends Number>> clazz;
    private final int length;

    private IdTextEnum(Class<? extends IdText<? extends Number>> clazz, int length) {
        this.clazz = clazz;
        this.length = length;
    }

    public Class<? extends IdText<? extends Number>> getClazz() {
        return clazz;
    }

    /**
     * Named Query nach Text, z.B. "Modul.byText".
     */
    public String getQuery() {
        return clazz.getSimpleName() + ".byText";
    }

    /**
     * Tabelle der Texte; logevent hat eine gleichnamige Spalte.
     */
    public String getTable() {
        // Matches the Table annotation on User; every other type lowercases its class name, e.g.
        // ThreadName gives threadname.
        return this == User ? "userid" : clazz.getSimpleName().toLowerCase();
    }

    public Number getZero() {
        // 0L for SessionId and both types backed by MeldungLang, an Integer 0 for all others.
        return this == SessionId || clazz == MeldungLang.class ? (Number) 0L : (Number) 0;
    }

    public int getLength() {
        return length;
    }
}
