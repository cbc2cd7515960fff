/*
 * Entity for classification texts, each stored once under a generated Integer key;
 * Klassifizierung.byText finds a row by its exact text.
 */
package de.eldatro.bo.idtext;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

@Entity
@NamedQuery(name = "Klassifizierung.byText", query = "select t from Klassifizierung t where t.text = :text")
public class Klassifizierung extends IdText<Integer> {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Integer id;

    @Override
    public Integer getId() {
        return id;
    }
}
