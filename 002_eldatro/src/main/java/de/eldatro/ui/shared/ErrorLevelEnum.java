package de.eldatro.ui.shared;

/**
 * Die log4j-Level mit ihren Zahlenwerten.
 */
public enum ErrorLevelEnum {
    TRACE(5000),
    DEBUG(10000),
    INFO(20000),
    WARN(30000),
    ERROR(40000),
    FATAL(50000);

    private final int level;

    private ErrorLevelEnum(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Das hoechste Level, das nicht ueber dem Wert liegt; darunter TRACE.
     */
    public static ErrorLevelEnum get(int level) {
        ErrorLevelEnum back = TRACE;
        // Relies on values() ascending by level, so the constants must stay in this order; 25000
        // gives INFO, 0 gives TRACE.
        for (ErrorLevelEnum e : values()) {
            if (e.level <= level) {
                back = e;
            }
        }
        return back;
    }
}
