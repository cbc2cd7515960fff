/*
 * Maps a log event to a classification string through an ordered list of rules read from XML,
 * given as text or loaded through the DAO under the key typeMappingRules. parse turns each rule
 * element into a TypeMappingRule made of a class pattern and a type, and getKlassifizierung
 * returns the type of the first rule whose pattern matches the event's Klasse text.
 */
package de.eldatro.config;

import com.google.inject.Inject;

import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.dao.XmlConfigurationDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TypeMappingRules extends AbstractConfig {

    private List<TypeMappingRule> rules;

    // Im txt
    public TypeMappingRules(String text) throws ParserConfigurationException, SAXException,
            IOException {
        super(text);
    }

    // in der DB
    @Inject
    public TypeMappingRules(XmlConfigurationDao dao) throws ParserConfigurationException,
            SAXException, IOException {
        super(dao, "typeMappingRules");
    }

    public static class TypeMappingRule {

        private final String klassifizierung;
        private final Pattern klasse;

        public TypeMappingRule(String klasse, String klassifizierung) {
            // An empty pattern, as from a missing klasse attribute, becomes null and turns the
            // rule into a catch-all.
            this.klasse = klasse == null || klasse.isEmpty() ? null : Pattern.compile(klasse);
            this.klassifizierung = klassifizierung;
        }

        public String getKlassifizierung() {
            return klassifizierung;
        }

        public boolean matches(LogEventString logevent) {
            // Jede Klasse wird erkannt
            if (klasse == null) {
                return true;
            }

            String text = logevent.get(IdTextEnum.Klasse);
            // matches needs the whole text to match: the pattern foo.* accepts foo.Bar but not
            // x.foo.Bar, and an event without Klasse text never matches a non-null pattern.
            if (text != null && klasse.matcher(text).matches()) {
                return true;
            }

            return false;
        }
    }

    /**
     * Rules are tried in document order, so a catch-all rule placed early hides every rule after
     * it; returns an empty string when none matches.
     */
    public String getKlassifizierung(LogEventString logevent) {
        for (TypeMappingRule rule : rules) {
            if (rule.matches(logevent)) {
                return rule.getKlassifizierung();
            }
        }
        return "";
    }

    @Override
    protected void parse(Document doc) {
        rules = new ArrayList<TypeMappingRule>();

        Element root = doc.getDocumentElement();
        NodeList liRules = root.getElementsByTagName("rule");

        for (int ii = 0; ii < liRules.getLength(); ii++) {
            Element item = (Element) liRules.item(ii);
            String klasse = item.getAttribute("klasse");
            String type = item.getAttribute("type");
            if (klasse != null && type != null) {
                rules.add(new TypeMappingRule(klasse, type));
            }
        }
    }
}
