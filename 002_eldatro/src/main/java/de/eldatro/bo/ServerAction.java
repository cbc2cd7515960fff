/*
 * JPA journal entity for one request from the rich client: action name, client host, parameters,
 * user, time and duration; the named queries list all entries or one user's entries, newest first
 * by zeit.
 */
package de.eldatro.bo;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Journal: eine Anfrage des Rich Clients.
 */
@Entity
@NamedQueries({
        // nachUser matches username exactly, so differing case or spacing finds nothing.
        @NamedQuery(name = "ServerAction.alle", query = "select s from ServerAction s order by s.zeit desc"),
        @NamedQuery(name = "ServerAction.nachUser", query = "select s from ServerAction s where s.username = :username order by s.zeit desc") })
public class ServerAction implements Serializable {
    private static final long serialVersionUID = 1L;

    // Generated on persist; with no setter, the id is null until then.
    @Id
    @GeneratedValue
    private Long id;
    private String action;
    private String clientHost;
    // Parameters use an unbounded text column, so long parameter strings are kept whole.
    @Column(columnDefinition = "text")
    private String parameters;
    // A separate long value next to zeit; the class converts neither into the other.
    private long timeInMillis;
    private String username;
    private Timestamp zeit;

    public Long getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getClientHost() {
        return clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Timestamp getZeit() {
        return zeit;
    }

    public void setZeit(Timestamp zeit) {
        this.zeit = zeit;
    }
}
