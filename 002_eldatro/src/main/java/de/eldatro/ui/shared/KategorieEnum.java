package de.eldatro.ui.shared;

/**
 * Kategorie eines EventLabels.
 */
public enum KategorieEnum {
    /**
     * Enum values serialize by name, so renaming this constant breaks values already sent.
     */
    Unbekannt
}
