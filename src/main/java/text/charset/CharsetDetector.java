package text.charset;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * This interface and the implementing classes give a general API to detecting charsets of streams.
 * It is Serializable and Comparable too.
 *
 */
public interface CharsetDetector extends Serializable, Comparable {

	/**
	 * Detects the charset of an input stream containing Strings.
	 * @param in the input stream
	 * @param bytesToCheck the number of bytes to probe
	 * @return the probed charset
	 */
	public Charset detectCharset(InputStream in, int bytesToCheck);
	
}
