/*
 * JPA text entity for long texts in an unbounded text column, found again by length plus MD5
 * through byLaenge; allTraces lists the stack-trace entries ordered by id.
 */
package de.eldatro.bo;

import de.eldatro.bo.idtext.IdText;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Lange Texte: Meldungen ueber 1000 Zeichen und Stacktraces. Gefunden ueber Laenge und MD5.
 */
@Entity
@AttributeOverride(name = "text", column = @Column(columnDefinition = "text"))
@NamedQueries({
        // Both length and md5 must match, so texts with equal hashes but different lengths are
        // never taken for each other.
        @NamedQuery(name = "MeldungLang.byLaenge", query = "select m from MeldungLang m where m.laenge = :length and m.md5 = :md5"),
        @NamedQuery(name = "MeldungLang.allTraces", query = "select m from MeldungLang m where m.trace = true order by m.id") })
public class MeldungLang extends IdText<Long> {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    @Column(length = 32)
    private String md5;
    private int laenge;
    private boolean trace;

    // md5 and laenge stay unset here; callers set the hash with setMd5 and call complete before a
    // byLaenge lookup can match.
    public static MeldungLang create(String text, boolean istTrace) {
        MeldungLang back = new MeldungLang();
        back.setText(text);
        back.trace = istTrace;
        return back;
    }

    /**
     * Setzt die Laenge passend zum Text.
     */
    public void complete() {
        // Counts UTF-16 chars, for example 3 for abc; a null text throws NullPointerException.
        laenge = getText().length();
    }

    public boolean istNull() {
        return getText() == null || getText().length() == 0;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getLength() {
        return laenge;
    }

    public boolean isTrace() {
        return trace;
    }
}
