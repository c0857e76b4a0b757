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

	/**
	 * Detects the charset of a stream of the given length.
	 * @return the probed charset, or null where none was recognised
	 */
	public default Charset detect(InputStream in, long length) {
		Charset charset = detectCharset(in, (int) Math.min(length, Integer.MAX_VALUE));
		return charset == VoidCharset.getInstance() ? null : charset;
	}
}
