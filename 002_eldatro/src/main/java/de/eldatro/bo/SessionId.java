/*
 * Entity for session-id texts, each stored once under a generated Long key; the SessionId.byText
 * named query finds a row by its exact text.
 */
package de.eldatro.bo;

import de.eldatro.bo.idtext.IdText;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

@Entity
@NamedQuery(name = "SessionId.byText", query = "select t from SessionId t where t.text = :text")
public class SessionId extends IdText<Long> {
    private static final long serialVersionUID = 1L;

    /**
     * Long rather than Integer, matching IdTextEnum.getZero, which returns 0L for SessionId.
     */
    @Id
    @GeneratedValue
    private Long id;

    @Override
    public Long getId() {
        return id;
    }
}
