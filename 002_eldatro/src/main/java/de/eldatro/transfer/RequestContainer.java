package de.eldatro.transfer;

import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;
import de.eldatro.transfer.to.InstanzRow;

import java.io.Serializable;

/**
 * Basis aller Anfragen des Rich Clients an den Server.
 */
public abstract class RequestContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Art der Anfrage: der Name ist das Praefix der zustaendigen Action-Klasse.
     */
    public enum Request {
        /**
         * Renaming a constant also requires renaming its Action class, e.g.
         * LabelDetailsNachladenAction, because the constant name is the class name's prefix.
         */
        AlleInstanzenLaden,
        BosLaden,
        DeleteBo,
        LabelDetailsNachladen,
        LabelRulesLaden,
        LabelRulesSpeichern,
        SaveBo,
        Login
    }

    private final Request request;
    /**
     * This is null until the client sets it after login.
     */
    private String sessionId;

    protected RequestContainer(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Vom Client nach dem Login gesetzt.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Parameter der Anfrage in kurzer lesbarer Form fuer das ServerAction-Protokoll (nie ein Passwort).
     */
    public abstract String getParameters();

    /**
     * Kurztext eines Business-Objekts fuer getParameters; bei Benutzern nur der Name, ohne Passwort.
     */
    protected static String boText(Object bo) {
        if (bo == null) {
            return "null";
        }
        if (bo instanceof LemaUserPermission) {
            return "LemaUserPermission " + ((LemaUserPermission) bo).getUsername();
        }
        if (bo instanceof LemaSecurityRole) {
            return "LemaSecurityRole " + ((LemaSecurityRole) bo).getId();
        }
        if (bo instanceof InstanzRow) {
            return "InstanzRow " + ((InstanzRow) bo).getId();
        }
        // This fallback uses toString. A new type whose toString shows secrets needs its own
        // branch above this line.
        return bo.getClass().getSimpleName() + " " + bo;
    }
}
