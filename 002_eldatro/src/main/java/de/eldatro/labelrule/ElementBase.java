package de.eldatro.labelrule;

import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ein Element des Regelbaums einer LabelRule: Knoten (and/or) oder Blatt (equals/regex).
 */
public abstract class ElementBase {

    public abstract boolean matches(LogEvent event, IdTextCache cache, EntityManager em);

    /**
     * Alle Blaetter unterhalb dieses Elements in Dokumentreihenfolge.
     */
    public abstract List<ElementLeaf> getAllLeafs();

    /**
     * Baut den Baum aus einem XML-Element: and/or werden Knoten, equals/regex Blaetter.
     */
    public static ElementBase lese(Element element) {
        // Every tag other than and/or must be equals or regex. Any other name makes valueOf throw
        // IllegalArgumentException.
        String name = element.getTagName();
        if (name.equals("and") || name.equals("or")) {
            List<ElementBase> kinder = new ArrayList<ElementBase>();
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Text and comment nodes, such as whitespace between tags, are skipped.
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    kinder.add(lese((Element) nodes.item(i)));
                }
            }
            return new ElementNode(ElementNode.Mode.valueOf(name), kinder);
        }
        // key must be an exact IdTextEnum constant name such as "Modul". A missing attribute gives
        // "" and valueOf throws.
        return new ElementLeaf(ElementLeaf.Mode.valueOf(name), IdTextEnum.valueOf(element.getAttribute("key")),
                element.getAttribute("value"));
    }
}
