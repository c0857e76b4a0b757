package text.charset;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * This class detects any standard charset using a probing charset detector. If no charset
 * matched, it returns the VoidCharset instance.
 *
 */
public final class UniversalCharsetDetector extends AbstractCharsetDetector implements nsICharsetDetectionObserver {

	/**
	 * The singleton instance.
	 */
	private static UniversalCharsetDetector instance = null;
	
	/**
	 * The probing charset detector.
	 */
	private static nsDetector detector = null;
	
	/**
	 * The internal buffer.
	 */
	private byte[] buffer = new byte[4096];
	
	/**
	 * The probed charset.
	 */
	private Charset charset = null;

	/**
	 * Flag to enable/disable probing.
	 */
	private boolean detectEnabled = true;
	
	/**
	 * Number of probable charsets reported before any data was probed.
	 */
	private int initialProbeCount = 0;
	
	
	/**
	 * Private constructor because of Singleton.
	 */
	private UniversalCharsetDetector() {
		super();
		UniversalCharsetDetector.detector = new nsDetector(0);
		UniversalCharsetDetector.detector.Init(this);
		// Keeps the number of candidates reported before any data. guessCharset compares against
		// it to see whether probing changed anything.
		this.initialProbeCount = UniversalCharsetDetector.detector.getProbableCharsets().length;
	}

	/**
	 * The Singleton instance getter.
	 * @return the unique instance
	 */
	public static UniversalCharsetDetector getInstance() {
		if (UniversalCharsetDetector.instance == null) {
			UniversalCharsetDetector.instance = new UniversalCharsetDetector();
		}
		return UniversalCharsetDetector.instance;
	}
	
	private Charset guessCharset() {
		Charset charset = null;

		String probedCharsets[] = UniversalCharsetDetector.detector.getProbableCharsets();

		// If the candidate count has not changed, the input is taken as US-ASCII.
		if (probedCharsets.length == this.initialProbeCount) {// unchanged from initial state
			charset = Charset.forName("US-ASCII");
		} else {
			// A first entry of "nomatch" yields VoidCharset. Otherwise the first candidate name
			// that resolves wins; an unsupported name before it yields VoidCharset.
			if (probedCharsets[0].equalsIgnoreCase("nomatch")) {
				charset = VoidCharset.getInstance();
			} else {
				for (int index = 0; charset == null && index < probedCharsets.length; index++) {
					try {
						charset = Charset.forName(probedCharsets[index]);
					} catch (UnsupportedCharsetException use) {
						// a name this JVM lacks gives no usable charset
						charset = VoidCharset.getInstance();
					}
				}
			}
		}
		return charset;
	}

	/**
	 * A charset set here takes precedence over guessCharset in detectCharset; a name this JVM
	 * lacks sets none.
	 */
	@Override
	public void Notify(String charset) {
		try {
			this.charset = Charset.forName(charset);
		} catch (UnsupportedCharsetException use) {
		}
	}
	
	/**
	 * Do reset after probing context.
	 */
	public void reset() {
		UniversalCharsetDetector.detector.Reset();
		this.charset = null;
	}
	
	@Override
	public synchronized Charset detectCharset(InputStream in, int bytesToCheck) {
		try {
			int bytesRead = 0;
			boolean done = false;
			// Clears the previous result and detector state, because this single instance is
			// reused by every call.
			this.reset();
			int len;
			do {
				// Never requests more than bytesToCheck in total. Once that budget is used up, the
				// requested length is 0, read returns 0 and the loop ends.
				len = in.read(this.buffer, 0, Math.min(this.buffer.length, bytesToCheck-bytesRead));
				if (len > 0) {
					bytesRead += len;
				}

				if (!done) {// feed the detector until it is done
					done = UniversalCharsetDetector.detector.DoIt(this.buffer, len, false);
				}
			} while (len > 0 && !done);

			// Runs once after feeding stops and before the stored result is read.
			UniversalCharsetDetector.detector.DataEnd();
			
			Charset charset = this.charset;
			if (charset == null) {
				// With probing disabled, an unset result becomes VoidCharset instead of a guess.
				if (this.detectEnabled) {
					charset = this.guessCharset();
				} else {
					charset = VoidCharset.getInstance();
				}
			}
			return charset;
		} catch (IOException e) {
			// Rethrows the IOException unchecked, since detectCharset declares no checked
			// exceptions.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
