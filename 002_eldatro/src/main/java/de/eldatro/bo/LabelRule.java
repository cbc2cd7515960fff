/*
 * A JPA entity for one labelling rule: an XML rule tree over an event's texts, an optional regex
 * that limits which applications it applies to, and templates with ${Name} placeholders for the
 * label's key and description. parse must run before matches, because the tree is a transient
 * field built from the rule text and is null until then, including after loading or deserialising.
 * The compiled application regex is cached on first use and cleared whenever the application
 * pattern is set. Rules sort by order and then by id, and notModified compares the fields a client
 * can edit.
 */
package de.eldatro.bo;

import de.eldatro.bo.idtext.IdText;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.labelrule.ElementBase;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Eine Label-Regel: XML-Regelbaum ueber die Texte eines Events, Anwendungs-Regex und Vorlagen fuer
 * Schluessel und Beschreibung des Labels.
 */
@Entity
@Table(name = "labelrule")
@NamedQueries({
        @NamedQuery(name = "LabelRule.alle", query = "select r from LabelRule r") })
public class LabelRule implements Serializable, Comparable<LabelRule> {
    private static final long serialVersionUID = 1L;

    // ${Name} mit Name = IdTextEnum-Konstante
    private static final Pattern PLATZHALTER = Pattern.compile("\\$\\{(\\w+)\\}");

    @Id
    @GeneratedValue
    private Integer id;
    @Column(name = "reihenfolge")
    private int order;
    private String anwendung;
    private boolean istIgnore;
    @Column(length = 1000)
    private String labelKey;
    @Column(length = 1000)
    private String labelBeschreibung;
    @Column(columnDefinition = "text")
    private String rule;

    // von parse() gebaut, wird weder gespeichert noch uebertragen
    private transient ElementBase ruleTree;
    // The compiled application regex, or null while it has not been compiled yet.
    private transient Pattern anwendungPattern;

    /**
     * Liest den XML-Text der Regel in den Regelbaum.
     */
    public void parse() throws ParserConfigurationException, SAXException, IOException {
        // rule must be non-null; the root element of the parsed XML becomes the root of the tree.
        ruleTree = ElementBase.lese(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(rule))).getDocumentElement());
    }

    public ElementBase getRuleTree() {
        return ruleTree;
    }

    public boolean matches(String anwendung, LogEvent event, IdTextCache cache, EntityManager em) {
        // The application check runs first and short-circuits, so a rule for another application
        // never touches the tree; otherwise ruleTree must already be parsed, or this throws a
        // NullPointerException.
        return matchesAnwendung(anwendung) && ruleTree.matches(event, cache, em);
    }

    /**
     * Leeres Muster passt auf alle Anwendungen, sonst muss die ganze Id passen.
     */
    public boolean matchesAnwendung(String anwendung) {
        if (this.anwendung == null || this.anwendung.isEmpty()) {
            return true;
        }
        if (anwendungPattern == null) {
            // Compiled once per pattern value. An invalid regex throws a PatternSyntaxException
            // here, at first use, not when the rule is set.
            anwendungPattern = Pattern.compile(this.anwendung);
        }
        // matches() requires the whole id to fit: the pattern App.* matches AppServer, while App
        // alone does not.
        return anwendungPattern.matcher(anwendung).matches();
    }

    /**
     * Schluessel des Labels; null, wenn ein Teil keinen Text hat.
     */
    public String resolveLabelKey(String anwendung, LogEvent event, IdTextCache cache) {
        return resolve(labelKey, event, cache, false);
    }

    /**
     * Beschreibung des Labels; ein fehlender Teil wird "".
     */
    public String resolveLabelBeschreibung(String anwendung, LogEvent event, IdTextCache cache) {
        return resolve(labelBeschreibung, event, cache, true);
    }

    // Copies the template, replacing each ${Name} with the event's text of that type. When
    // leerErlaubt is false, one missing text makes the whole result null; otherwise the missing
    // text becomes empty. For example, the template "${Klasse}: ${MeldungKurz}" with Klasse set to
    // X and no MeldungKurz gives null as the key and "X: " as the description.
    private String resolve(String vorlage, LogEvent event, IdTextCache cache, boolean leerErlaubt) {
        // A missing template gives null for both the key and the description, whatever leerErlaubt
        // says.
        if (vorlage == null) {
            return null;
        }
        StringBuilder back = new StringBuilder();
        Matcher m = PLATZHALTER.matcher(vorlage);
        while (m.find()) {
            // valueOf throws an IllegalArgumentException for a name that is not an IdTextEnum
            // constant, so an unknown placeholder makes the whole resolution fail instead of being
            // left in place.
            IdText<?> text = event.get(IdTextEnum.valueOf(m.group(1)), cache);
            String teil = text == null ? null : text.getText();
            if (teil == null) {
                if (!leerErlaubt) {
                    return null;
                }
                teil = "";
            }
            // quoteReplacement keeps $ and backslashes in the event text literal; without it they
            // would be read as group references.
            m.appendReplacement(back, Matcher.quoteReplacement(teil));
        }
        // Appends the text after the last placeholder, or the whole template if it has no
        // placeholder.
        m.appendTail(back);
        return back.toString();
    }

    /**
     * Gleich in allen Werten, die der Client aendern kann.
     */
    public boolean notModified(LabelRule other) {
        // id and the transient fields are left out, so a copy with a different id but the same
        // editable values counts as unmodified.
        return order == other.order && istIgnore == other.istIgnore
                && Objects.equals(anwendung, other.anwendung)
                && Objects.equals(labelKey, other.labelKey)
                && Objects.equals(labelBeschreibung, other.labelBeschreibung)
                && Objects.equals(rule, other.rule);
    }

    /**
     * Nach order, dann nach id; Regeln ohne id zuletzt.
     */
    @Override
    public int compareTo(LabelRule other) {
        if (order != other.order) {
            return Integer.compare(order, other.order);
        }
        // For example, with equal order and ids 3 and null, the rule with id 3 sorts first; two
        // rules without an id compare as equal.
        if (id == null || other.id == null) {
            return id == null ? (other.id == null ? 0 : 1) : -1;
        }
        return id.compareTo(other.id);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getAnwendung() {
        return anwendung;
    }

    public void setAnwendung(String anwendung) {
        this.anwendung = anwendung;
        // Clearing the cache makes the next matchesAnwendung compile the new pattern.
        this.anwendungPattern = null;
    }

    public boolean isIstIgnore() {
        return istIgnore;
    }

    public void setIstIgnore(boolean istIgnore) {
        this.istIgnore = istIgnore;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
    }

    public String getLabelBeschreibung() {
        return labelBeschreibung;
    }

    public void setLabelBeschreibung(String labelBeschreibung) {
        this.labelBeschreibung = labelBeschreibung;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        // This does not reparse; ruleTree keeps the old tree until parse is called again.
        this.rule = rule;
    }

    @Override
    public String toString() {
        return "LabelRule [id=" + id + ", order=" + order + ", labelKey=" + labelKey + "]";
    }
}
