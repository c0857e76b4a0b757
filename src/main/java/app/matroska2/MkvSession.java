/*
 * Base of a background reader for a Matroska stream: open picks the session class from the URL or
 * content type, the caller sets a listener and starts the thread, and run hands off to parse and
 * parseTracks, which do nothing here and are overridden by subclasses. The volatile flags and
 * position are shared between the session thread and its callers, and close sets stopped and
 * interrupts the thread so that blocking waits end.
 */
package app.matroska2;

/**
 * Reads a stream's tracks, chapters and text subtitles on its own thread. Once they are known,
 * the session calls listener.onStreamInfo; subclasses may then go on filling the subtitle lists
 * while the player reports its position through updatePosition.
 */
public class MkvSession extends Thread {
	public static String TAG = "MkvSession";

	public interface MkvListener {
		/** Called on the session's thread; true asks the session to go on reading subtitles. */
		boolean onStreamInfo(StreamInfo info);
	}

	protected String source;
	/** Read the source through the block cache (StreamFactory.openSource). */
	protected boolean cache = false;
	protected MkvListener listener = null;
	protected StreamInfo streamInfo = null;
	protected volatile boolean parsed = false;
	protected volatile boolean ready = false;
	protected volatile boolean stopped = false;
	/** Playback position in ms. */
	protected volatile long position = 0;

	public MkvSession(String source) {
		this.source = source;
	}

	/**
	 * The session for a stream, or null when none reads it. An MKV is known by its name or by a
	 * content type (the second argument, which may be null) naming Matroska; nothing is read
	 * here, so it may be called on the main thread.
	 */
	public static MkvSession open(String url, String contentType, boolean cache) {
		// Only the path decides: the query is cut off and case is ignored, so "a.MKV?x=1" matches.
		String path = url.toLowerCase();
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		if (path.endsWith(".mkv") || (contentType != null && contentType.toLowerCase().contains("matroska"))) {
			MkvSession session = new MkvTrackExtractor(url);
			session.cache = cache;
			return session;
		}
		return null;
	}

	public void setListener(MkvListener listener) {
		this.listener = listener;
	}

	public synchronized StreamInfo getStreamInfo() {
		return streamInfo;
	}

	public void updatePosition(long ms) {
		position = ms;
	}

	/** Ends the session: reading stops at the next step, and a waiting thread is woken. */
	public void close() {
		// stopped is set before the interrupt, so the woken thread already sees it.
		stopped = true;
		interrupt();
		onClose();
	}

	protected void onClose() {
	}

	void parse() {
		parseTracks();
	}

	void parseTracks() {
	}

	@Override
	public void run() {
		parse();
	}
}
