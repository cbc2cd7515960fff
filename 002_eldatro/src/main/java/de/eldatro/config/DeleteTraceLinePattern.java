/*
 * Reads a list of trace-line patterns from an XML configuration, given either as text or loaded
 * through the DAO under the key deleteTraceLinePattern. parse collects the trimmed value attribute
 * of every line element into the list that getLines returns.
 */
package de.eldatro.config;

import com.google.inject.Inject;

import de.eldatro.dao.XmlConfigurationDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeleteTraceLinePattern extends AbstractConfig {

    /**
     * Holds null until parse has run; parse replaces it with a fresh list each time it runs.
     */
    private List<String> lines;

    public List<String> getLines() {
        return lines;
    }

    // Im txt
    public DeleteTraceLinePattern(String text) throws ParserConfigurationException, SAXException,
            IOException {
        super(text);
    }

    // in der DB
    @Inject
    public DeleteTraceLinePattern(XmlConfigurationDao dao) throws ParserConfigurationException,
            SAXException, IOException {
        super(dao, "deleteTraceLinePattern");
    }

    @Override
    protected void parse(Document doc) {
        lines = new ArrayList<String>();

        Element root = doc.getDocumentElement();
        NodeList liRules = root.getElementsByTagName("line");

        for (int ii = 0; ii < liRules.getLength(); ii++) {
            Element item = (Element) liRules.item(ii);
            String attribute = item.getAttribute("value");
            // DOM getAttribute yields an empty string for an absent attribute, so the blank check
            // below drops value-less lines, e.g. value="  " trims to nothing and is skipped.
            if (attribute != null) {
                attribute = attribute.trim();
                if (!attribute.equals("")) {
                    lines.add(attribute);
                }
            }
        }
    }
}
