package de.eldatro.ui.shared;

/**
 * Bearbeitungsstatus eines EventLabels.
 */
public enum StatusEnum {
    /**
     * Enum values serialize by name and are case-sensitive, so renaming breaks values already
     * sent.
     */
    neu,
    erledigt,
    wiederGeoeffnet
}
