/*
 * Holds global server settings read from an XML configuration, supplied as text or loaded through
 * the DAO under the key globalConfig. parse looks up each setting by tag name with get and stores
 * it in a field, and the getters return those fields. Most settings stay strings, while the
 * listening port is converted to int and the first-character flag to boolean.
 */
package de.eldatro.config;

import com.google.inject.Inject;

import de.eldatro.dao.XmlConfigurationDao;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GlobalConfig extends AbstractConfig {
	
    private String notificationEmail;
    private String smtpserver;
    private String serverName;
    private String serverPort;
    private int socketListeningPort;
    private String tempDir;
    private String loginModuleClass;
    private String moduleExtractPattern;
    private boolean moduleDeleteFirstCharacter;

    public int getSocketListeningPort() {
        return socketListeningPort;
    }

    // Im txt
    public GlobalConfig(String text) throws ParserConfigurationException, SAXException, IOException {
        super(text);
    }

    public String getLoginModuleClass() {
        return loginModuleClass;
    }

    // in der DB
    @Inject
    public GlobalConfig(XmlConfigurationDao dao) throws ParserConfigurationException, SAXException, IOException {
        super(dao, "globalConfig");
    }

    @Override
    protected void parse(Document doc) {
        Element root = doc.getDocumentElement();

        notificationEmail = get(root, "notificationEmail");
        smtpserver = get(root, "smtpserver");
        serverName = get(root, "serverName");
        serverPort = get(root, "serverPort");
        tempDir = get(root, "tempDir");
        // Integer.valueOf throws NumberFormatException when the tag is missing, empty or not a
        // number, since get then returns null or the raw text; a text of 50233 parses to 50233.
        socketListeningPort = Integer.valueOf(get(root, "socketListeningPort"));
        loginModuleClass = get(root, "loginModuleClass");
        // Boolean.valueOf is true only for "true" in any letter case; a missing tag gives null and
        // so false.
        moduleDeleteFirstCharacter = Boolean.valueOf(get(root, "moduleDeleteFirstCharacter"));
        moduleExtractPattern = get(root, "moduleExtractPattern");

    }

    public String getNotificationEmail() {
        return notificationEmail;
    }

    public String getSmtpserver() {
        return smtpserver;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getTempDir() {
        return tempDir;
    }

    /**
     * Searches all descendants with the given tag in document order and returns the node value of
     * the first one that has a child, which for a text-only element is its untrimmed text; returns
     * null when no such element exists.
     */
    private String get(Element root, String key) {
        NodeList liRules = root.getElementsByTagName(key);
        for (int ii = 0; ii < liRules.getLength(); ii++) {
            Element item = (Element) liRules.item(ii);
            Node firstChild = item.getFirstChild();
            if (firstChild != null) {
                return firstChild.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Builds a sample config with only two settings, so every other string field stays null and
     * the flag false.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
        GlobalConfig rules = new GlobalConfig(
                "<root>" + "<notificationEmail>test@mail.example</notificationEmail>"
                + "<socketListeningPort>50233</socketListeningPort>" + "</root>");
    }

    public boolean getModuleDeleteFirstCharacter() {
        return moduleDeleteFirstCharacter;
    }

    public String getModuleExtractPattern() {
        return moduleExtractPattern;
    }

}
