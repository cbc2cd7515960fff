/*
 * Generic request to load all business objects of one class, with an optional serializable filter;
 * both the Class object and the filter are sent with the request.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.RequestContainer;

import java.io.Serializable;

/**
 * Anfrage: alle Business-Objekte einer Klasse laden, optional mit Filter.
 */
public class BosLadenRequest<T> extends RequestContainer {
    private static final long serialVersionUID = 1L;

    private final Class<T> clazz;
    private final Serializable filter;

    public BosLadenRequest(Class<T> clazz, Serializable filter) {
        super(Request.BosLaden);
        this.clazz = clazz;
        this.filter = filter;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public Serializable getFilter() {
        return filter;
    }

    @Override
    public String getParameters() {
        // With a filter the text is the simple class name, a comma and the filter's toString, for
        // example "EventLabel, " plus the filter text; with a null filter it is only the class
        // name.
        return clazz.getSimpleName() + (filter != null ? ", " + filter : "");
    }
}
