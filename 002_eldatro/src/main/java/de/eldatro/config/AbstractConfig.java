/*
 * Base for configurations built from an XML string, given directly or read from the
 * XmlConfiguration row with a key; subclasses receive the parsed DOM through parse.
 */
package de.eldatro.config;

import de.eldatro.dao.XmlConfigurationDao;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Eine XML-Konfiguration, als Text oder aus der Tabelle XmlConfiguration.
 */
public abstract class AbstractConfig {

    // Im txt
    public AbstractConfig(String text) throws ParserConfigurationException, SAXException, IOException {
        // parse runs inside this constructor, before any subclass field initializers, so a
        // subclass must not depend on its own initialized fields within parse. Malformed XML
        // surfaces as a SAXException from the constructor.
        parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))));
    }

    // in der DB
    public AbstractConfig(XmlConfigurationDao dao, String key) throws ParserConfigurationException, SAXException, IOException {
        this(dao.find(key).getXml());
    }

    protected abstract void parse(Document doc);
}
