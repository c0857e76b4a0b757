package text.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * This class indicates not-charset, if result is not an usable predefined charset.
 *
 */
public class VoidCharset extends Charset {

	private static Charset instance = null;
	
	/**
	 * Hide it because of Singleton
	 */
	private VoidCharset() {
		// Named "void" with no aliases. Callers identify it by comparing with getInstance(), not
		// by name lookup.
		super("void", null);
	}

	/**
	 * The singleton instance getter.
	 * @return the unique instance of this class
	 */
	public static Charset getInstance() {
		if (VoidCharset.instance == null) {
			VoidCharset.instance = new VoidCharset();
		}
		return VoidCharset.instance;
	}

	@Override
	public boolean contains(Charset cs) {
		return false;
	}

	@Override
	public CharsetDecoder newDecoder() {
		// Encoding and decoding always throw, so callers must test for this marker before using a
		// result as a real charset.
		throw new java.lang.UnsupportedOperationException("This is no real Charset but a flag you should test for!");
	}

	@Override
	public CharsetEncoder newEncoder() {
		throw new java.lang.UnsupportedOperationException("This is no real Charset but a flag you should test for!");
	}
}
