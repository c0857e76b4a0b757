package errors;

/**
 * A source could not deliver its bytes (read, seek or length failed).
 */
public class CacheException extends Exception {
}
