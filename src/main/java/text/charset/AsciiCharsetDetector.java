package text.charset;

import app.ascii.AsciiChecker;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * This class detects charsets that are only US-ASCII compatible.
 *
 */
public final class AsciiCharsetDetector extends AbstractCharsetDetector {

	private static CharsetDetector instance = null;
	
	/**
	 * Private constructor because of Singleton pattern.
	 */
	private AsciiCharsetDetector() {
	}

	/**
	 * The Singleton instance getter.
	 * @return the unique instance
	 */
	public static CharsetDetector getInstance() {
		if (AsciiCharsetDetector.instance == null) {
			AsciiCharsetDetector.instance = new AsciiCharsetDetector();
		}
		return AsciiCharsetDetector.instance;
	}
	
	@Override
	public Charset detectCharset(InputStream in, int bytesToCheck) {
		Charset charset = VoidCharset.getInstance();
		// Streams that are not already buffered get a 4096-byte buffer. A BufferedInputStream is
		// used as it is.
		if (!(in instanceof BufferedInputStream)) {
			in = new BufferedInputStream(in, 4096);
		}
		
		// Only the first bytesToCheck bytes are checked. Input that is not ASCII leaves the result
		// at VoidCharset, so this method never returns null.
		if (AsciiChecker.isAscii(ByteStreams.limit(in, bytesToCheck))) {
			charset = Charset.forName("US-ASCII");
		}
		return charset;
	}
}
