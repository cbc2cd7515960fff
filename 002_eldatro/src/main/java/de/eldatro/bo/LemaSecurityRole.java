/*
 * JPA entity for one role, keyed by its id, that stores an application pattern string and eight
 * independent boolean rights flags. The class only holds and returns values; it does not evaluate
 * the pattern or combine the flags, so every permission check happens in the callers. The named
 * query returns all roles ordered by id.
 */
package de.eldatro.bo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * Eine Rolle mit ihren Rechten; anwendungen ist ein regulaerer Ausdruck ueber die Anwendungs-Ids.
 */
@Entity
@NamedQuery(name = "LemaSecurityRole.alle", query = "select r from LemaSecurityRole r order by r.id")
public class LemaSecurityRole implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key with no generator, so the caller must set it before persisting.
     */
    @Id
    private String id;
    /**
     * Stored unchanged; nothing here compiles or validates the pattern, so an invalid expression
     * is only noticed where it is used.
     */
    private String anwendungen;
    /**
     * Every flag is a primitive boolean defaulting to false, so a freshly constructed role grants
     * no right until a setter turns it on; the flags are independent and none implies another, for
     * example setting editSystemData does not set viewSystemData.
     */
    private boolean editAnwendungen;
    private boolean editInstanzen;
    private boolean editLabels;
    private boolean editPermissions;
    private boolean editRules;
    private boolean editSystemData;
    private boolean editUmgebung;
    private boolean viewSystemData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAnwendungen() {
        return anwendungen;
    }

    public void setAnwendungen(String anwendungen) {
        this.anwendungen = anwendungen;
    }

    public boolean isEditAnwendungen() {
        return editAnwendungen;
    }

    public void setEditAnwendungen(boolean editAnwendungen) {
        this.editAnwendungen = editAnwendungen;
    }

    public boolean isEditInstanzen() {
        return editInstanzen;
    }

    public void setEditInstanzen(boolean editInstanzen) {
        this.editInstanzen = editInstanzen;
    }

    public boolean isEditLabels() {
        return editLabels;
    }

    public void setEditLabels(boolean editLabels) {
        this.editLabels = editLabels;
    }

    public boolean isEditPermissions() {
        return editPermissions;
    }

    public void setEditPermissions(boolean editPermissions) {
        this.editPermissions = editPermissions;
    }

    public boolean isEditRules() {
        return editRules;
    }

    public void setEditRules(boolean editRules) {
        this.editRules = editRules;
    }

    public boolean isEditSystemData() {
        return editSystemData;
    }

    public void setEditSystemData(boolean editSystemData) {
        this.editSystemData = editSystemData;
    }

    public boolean isEditUmgebung() {
        return editUmgebung;
    }

    public void setEditUmgebung(boolean editUmgebung) {
        this.editUmgebung = editUmgebung;
    }

    public boolean isViewSystemData() {
        return viewSystemData;
    }

    public void setViewSystemData(boolean viewSystemData) {
        this.viewSystemData = viewSystemData;
    }
}
