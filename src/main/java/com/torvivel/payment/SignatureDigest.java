/*
 * Turns signature bytes into a 32-character hex string.
 */
package com.torvivel.payment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureDigest {
    /**
     * The MD5 digest of a signature, in lower-case hex.
     */
    public static String digest(byte[] signature) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(signature)) {
                // %02x keeps leading zeros and reads the byte's bits unsigned: 10 gives "0a" and
                // -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
