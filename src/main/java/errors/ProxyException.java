/*
 * Checked exception, so callers must catch or declare it; getMessage returns the path.
 */
package errors;

/**
 * A location could not be opened; the message is its path.
 */
public class ProxyException extends Exception {

	public ProxyException(String path) {
		super(path);
	}
}
