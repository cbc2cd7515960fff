/*
 * Runs once before startup against the "lema" persistence unit. It parses the seed XML, turns each
 * top-level element into an entity object by reflection, and persists only those whose identifier
 * is not yet in the database. All inserts share one transaction. The result is true on success and
 * false on any failure, so the caller decides whether to continue.
 */
package de.eldatro.util;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Prueft die Datenbank vor dem Start: Tabellen anlegen/aktualisieren (hbm2ddl) und die Zeilen aus
 * lema-seed.xml anlegen, die fehlen.
 */
public final class DbInit {
    private static final Logger log = Logger.getLogger(DbInit.class);
    private static final String SEED = "/lema-seed.xml";

    private DbInit() {
    }

    public static boolean dbInit() {
        EntityManagerFactory emf = null;
        try {
            emf = Persistence.createEntityManagerFactory("lema");
            EntityManager em = emf.createEntityManager();
            // One transaction for all seed rows: nothing is committed unless every row was built
            // and checked.
            em.getTransaction().begin();
            Document doc;
            try (InputStream in = DbInit.class.getResourceAsStream(SEED)) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            // Child nodes include whitespace text and comments, hence the Element check below.
            NodeList zeilen = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < zeilen.getLength(); i++) {
                if (zeilen.item(i) instanceof Element) {
                    Object bo = erzeuge((Element) zeilen.item(i));
                    // The identifier comes from the object's own id field, so the seed must set
                    // it; rows already present are left untouched, which makes repeated runs add
                    // nothing.
                    Object id = emf.getPersistenceUnitUtil().getIdentifier(bo);
                    if (em.find(bo.getClass(), id) == null) {
                        log.info("Lege an: " + bo.getClass().getSimpleName() + " " + id);
                        em.persist(bo);
                    }
                }
            }
            em.getTransaction().commit();
            em.close();
            return true;
        } catch (Exception e) {
            log.fatal("Datenbank konnte nicht initialisiert werden.", e);
            return false;
        } finally {
            // The factory is closed on both the success and the failure path.
            if (emf != null) {
                emf.close();
            }
        }
    }

    /**
     * Element = Klasse in de.eldatro.bo; Attribute und Kindelemente setzen gleichnamige Felder.
     */
    private static Object erzeuge(Element zeile) throws Exception {
        // A tag such as X resolves to class de.eldatro.bo.X, which needs a no-argument
        // constructor.
        Class<?> clazz = Class.forName("de.eldatro.bo." + zeile.getTagName());
        Object bo = clazz.getDeclaredConstructor().newInstance();
        NamedNodeMap attribute = zeile.getAttributes();
        for (int i = 0; i < attribute.getLength(); i++) {
            Attr attr = (Attr) attribute.item(i);
            setze(bo, attr.getName(), attr.getValue());
        }
        // Child elements are applied after the attributes, so a child element wins over an
        // attribute of the same name.
        for (Node kind = zeile.getFirstChild(); kind != null; kind = kind.getNextSibling()) {
            if (kind instanceof Element) {
                setze(bo, ((Element) kind).getTagName(), kind.getTextContent());
            }
        }
        return bo;
    }

    private static void setze(Object bo, String name, String wert) throws Exception {
        // getDeclaredField finds only fields declared on the class itself, not inherited ones.
        Field field = bo.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Only primitive boolean fields are converted; every other field is assigned the raw
        // String value.
        if (field.getType() == boolean.class) {
            field.setBoolean(bo, Boolean.parseBoolean(wert));
        } else {
            field.set(bo, wert);
        }
    }
}
