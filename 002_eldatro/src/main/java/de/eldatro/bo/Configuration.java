/*
 * A JPA entity for one server setting, keyed by a string. key and value are mapped to the columns
 * schluessel and wert instead of their field names. value and defaultValue allow up to 1000
 * characters.
 */
package de.eldatro.bo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * Ein Wert der Serverkonfiguration, siehe ServerConfig.Key.
 */
@Entity
@NamedQuery(name = "Configuration.alles", query = "select c from Configuration c order by c.key")
public class Configuration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the caller and not generated; the named query lists all settings sorted by this key.
     */
    @Id
    @Column(name = "schluessel")
    private String key;
    @Column(name = "wert", length = 1000)
    private String value;
    private String description;
    @Column(length = 1000)
    private String defaultValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        // Prints key=value, for example "a=null" when no value has been set.
        return key + "=" + value;
    }
}
