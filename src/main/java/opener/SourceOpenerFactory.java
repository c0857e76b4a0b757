/*
 * Static factory that sends every URI to the single engine-backed SourceOpener, whatever its
 * scheme.
 */
package opener;

import android.content.Context;
import android.net.Uri;

/**
 * Opens a URI for the native engine on ExoPlayer 2. Every scheme that the engine reads (file,
 * http(s), smb, nfs, dav(s), content and the local proxy) goes to the one engine source.
 */
public class SourceOpenerFactory {
	/**
	 * Private, so the class is never instantiated.
	 */
	private SourceOpenerFactory() {
	}

	public static SourceOpener openSource(Context context, Uri uri, String[] headers) {
		// Builds a new opener and engine on each call; callers must release each one.
		return new SourceOpener(context, uri, headers);
	}
}
