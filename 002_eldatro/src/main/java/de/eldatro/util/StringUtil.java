package de.eldatro.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Schneidet den Text auf die Laenge ab; null bleibt null.
     */
    public static String ensureLength(String text, int length) {
        // A negative length makes substring throw for any non-null text.
        if (text != null && text.length() > length) {
            return text.substring(0, length);
        }
        return text;
    }
}
