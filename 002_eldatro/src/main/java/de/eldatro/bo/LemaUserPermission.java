/*
 * JPA entity that maps a username to a password and a role id string; its two named queries list
 * all users ordered by name or select those holding one role.
 */
package de.eldatro.bo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Ein Benutzer (Name in Grossbuchstaben) mit Passwort und Rolle.
 */
@Entity
@NamedQueries({
        // alleMitRolle compares the role string exactly, so the parameter must match the stored
        // role value character for character.
        @NamedQuery(name = "LemaUserPermission.alle", query = "select p from LemaUserPermission p order by p.username"),
        @NamedQuery(name = "LemaUserPermission.alleMitRolle", query = "select p from LemaUserPermission p where p.role = :role") })
public class LemaUserPermission implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String username;
    private String password;
    private String role;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        // Stored as given; no uppercase conversion happens here, so callers must pass the name
        // already in uppercase.
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
