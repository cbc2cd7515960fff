/*
 * Computes the lowercase hex MD5 digest of a string's UTF-8 bytes.
 */
package de.eldatro.bo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Generator {

    private Md5Generator() {
    }

    /**
     * MD5 des Textes (UTF-8) als Hex-String mit 32 Zeichen.
     */
    public static String makeMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints its unsigned value padded to two digits, so -1 becomes ff
                // and 10 becomes 0a; the 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
