/*
 * Turns a path into a fixed table key: MD5 over its UTF-8 bytes, written as lowercase hex.
 */
package hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The key of a path in the app's tables: the 32 hex digits of its MD5.
 */
public class PathHasher {

    public static String hash(String path) {
        try {
            // Encoding as UTF-8 makes the key the same on every device charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(path.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // Masking and %02x give exactly two lowercase digits per byte (byte -1 becomes
                // "ff"), so 16 digest bytes make 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
