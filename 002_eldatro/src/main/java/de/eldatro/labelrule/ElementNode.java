/*
 * Inner node of a label rule tree that combines its children: and needs every child to match, or
 * needs at least one. Children are tested in order and evaluation stops at the first child that
 * decides the result.
 */
package de.eldatro.labelrule;

import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdTextCache;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Knoten des Regelbaums: and (alle Kinder passen) oder or (mindestens ein Kind passt).
 */
public class ElementNode extends ElementBase {

    public enum Mode {
        and, or
    }

    private final Mode mode;
    private final List<ElementBase> kinder;

    ElementNode(Mode mode, List<ElementBase> kinder) {
        this.mode = mode;
        this.kinder = kinder;
    }

    @Override
    public boolean matches(LogEvent event, IdTextCache cache, EntityManager em) {
        for (ElementBase kind : kinder) {
            boolean passt = kind.matches(event, cache, em);
            if (mode == Mode.and && !passt) {
                return false;
            }
            if (mode == Mode.or && passt) {
                return true;
            }
        }
        // and: alle passen, or: keines passt
        return mode == Mode.and;
    }

    @Override
    public List<ElementLeaf> getAllLeafs() {
        // Depth-first, in child order, collecting the leaves of each subtree in turn.
        List<ElementLeaf> back = new ArrayList<ElementLeaf>();
        for (ElementBase kind : kinder) {
            back.addAll(kind.getAllLeafs());
        }
        return back;
    }
}
