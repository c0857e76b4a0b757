/*
 * Ties one MediaEnginePlayer to both the ExoPlayer 2 media source and the subtitle and chapter
 * session, so both read through the same engine. release tears them down in a fixed order.
 */
package opener;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

import app.engine.EngineMediaSource;
import app.matroska2.ExtendedSubtitleParser;
import app.matroska2.MkvSession;
import app.mediaengine.MediaEnginePlayer;

/**
 * A media opened for the native engine: the engine, the EngineMediaSource that plays it on
 * ExoPlayer 2, and the session that reads its embedded subtitles and chapters through the same
 * engine. The engine opens the media in EngineMediaSource.prepareEngine.
 */
public class SourceOpener {
	private final EngineMediaSource mediaSource;
	private final MkvSession mkvSession;

	/**
	 * Package-private, so code outside the package goes through SourceOpenerFactory.
	 */
	SourceOpener(Context context, Uri uri, String[] headers) {
		// One engine, shared by the media source and the session.
		MediaEnginePlayer engine = new MediaEnginePlayer(context, true);
		mediaSource = new EngineMediaSource(engine, uri, headers);
		mkvSession = new ExtendedSubtitleParser(engine);
	}

	public MediaSource getMediaSource() {
		return mediaSource;
	}

	/** The subtitle and chapter session over the engine; the caller starts it once. */
	public MkvSession getMkvSession() {
		return mkvSession;
	}

	/** Ends the session and closes the engine if the player has not released the source. */
	public void release() {
		// The session is closed first, before releaseSource can close the engine it reads through.
		mkvSession.close();
		// Called with null rather than a caller.
		mediaSource.releaseSource(null);
	}
}
