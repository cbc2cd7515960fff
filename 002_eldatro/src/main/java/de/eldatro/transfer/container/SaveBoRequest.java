/*
 * Request to save one business object, tagged Request.SaveBo. The object must be Serializable to
 * be sent, and its parameter text comes from the inherited boText helper.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.RequestContainer;

import java.io.Serializable;

/**
 * Anfrage: ein Business-Objekt speichern.
 */
public class SaveBoRequest extends RequestContainer {
    private static final long serialVersionUID = 1L;

    private final Serializable bo;

    public SaveBoRequest(Serializable bo) {
        super(Request.SaveBo);
        this.bo = bo;
    }

    public Serializable getBo() {
        return bo;
    }

    @Override
    public String getParameters() {
        return boText(bo);
    }
}
