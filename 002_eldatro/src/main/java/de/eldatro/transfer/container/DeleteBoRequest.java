/*
 * Request to delete one business object, tagged Request.DeleteBo; its parameter text comes from
 * boText, inherited from RequestContainer and applied to the object.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.RequestContainer;

/**
 * Anfrage: ein Business-Objekt loeschen.
 */
public class DeleteBoRequest<T> extends RequestContainer {
    private static final long serialVersionUID = 1L;

    private final T bo;

    public DeleteBoRequest(T bo) {
        super(Request.DeleteBo);
        this.bo = bo;
    }

    public T getBo() {
        return bo;
    }

    @Override
    public String getParameters() {
        return boText(bo);
    }
}
