/*
 * Orders detectors by their runtime class name, so two instances of one class compare equal.
 */
package text.charset;

/**
 * An abstract CharsetDetector.
 *
 */
public abstract class AbstractCharsetDetector implements CharsetDetector {

	@Override
	public int compareTo(Object o) {
		String otherClassName = o.getClass().getName();
		return this.getClass().getName().compareTo(otherClassName);
	}
}
