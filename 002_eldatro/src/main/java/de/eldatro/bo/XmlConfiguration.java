/*
 * Entity holding one XML configuration text per string key; AbstractConfig looks a row up by key
 * through the DAO and parses its xml field.
 */
package de.eldatro.bo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Eine Konfiguration als XML-Text, z.B. deleteTraceLinePattern.
 */
@Entity
public class XmlConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "schluessel")
    private String key;
    @Column(columnDefinition = "text")
    private String xml;

    public String getKey() {
        return key;
    }

    public String getXml() {
        return xml;
    }
}
