/*
 * Request to load the details of one label on demand, identified by its id and tagged
 * Request.LabelDetailsNachladen.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.RequestContainer;

/**
 * Anfrage: die Details eines Labels nachladen.
 */
public class LabelDetailsNachladenRequest extends RequestContainer {
    private static final long serialVersionUID = 1L;

    private final Long labelId;

    public LabelDetailsNachladenRequest(Long labelId) {
        super(Request.LabelDetailsNachladen);
        this.labelId = labelId;
    }

    public Long getLabelId() {
        return labelId;
    }

    @Override
    public String getParameters() {
        // A null id yields "labelId=null" through string concatenation and does not throw.
        return "labelId=" + labelId;
    }
}
