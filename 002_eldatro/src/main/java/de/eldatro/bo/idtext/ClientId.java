/*
 * Entity for client-id texts, each stored once under a generated Integer key; the ClientId.byText
 * named query finds a row by its exact text.
 */
package de.eldatro.bo.idtext;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

@Entity
@NamedQuery(name = "ClientId.byText", query = "select t from ClientId t where t.text = :text")
public class ClientId extends IdText<Integer> {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Integer id;

    @Override
    public Integer getId() {
        return id;
    }
}
