package de.eldatro.ui.shared;

/**
 * Prioritaet eines EventLabels.
 */
public enum PrioritaetEnum {
    /**
     * Enum values serialize by name, so renaming this constant breaks values already sent.
     */
    Trivial
}
