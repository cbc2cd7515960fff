/*
 * Entity for user names, each stored once under a generated Integer key in table userid, the name
 * IdTextEnum.getTable returns for User; User.byText finds a row by text.
 */
package de.eldatro.bo.idtext;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "userid")
@NamedQuery(name = "User.byText", query = "select t from User t where t.text = :text")
public class User extends IdText<Integer> {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Integer id;

    @Override
    public Integer getId() {
        return id;
    }
}
