/*
 * Chooses a player implementation from settings, checked in a fixed order of priority. The native
 * and MediaPlayer-based engines are built for any non-empty URL. The stock ExoPlayer 2 branch also
 * screens the URL's scheme and can give null.
 */
package media;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import net.dramezo.videoplayer.ExoVideoPlayer;
import net.dramezo.videoplayer.NativeExoPlayer;
import net.dramezo.videoplayer.ProxyMediaPlayer;
import net.dramezo.videoplayer.ProxyMediaPlayer2;
import net.dramezo.videoplayer.ProxyVideoPlayer;
import net.dramezo.videoplayer.VideoPlayerApi;

/**
 * Builds the playback engine that the settings choose for a URL. The choice rests on the three
 * keys PlayerFragment restarts the player for: use_exo2_adaptive (stock ExoPlayer 2), else
 * use_new_mediaengine with media_engine_mode, else the platform player.
 */
public class MediaApiFactory {

    public static final String ENGINE_EXO2 = "exo2";
    public static final String ENGINE_MEDIAPLAYER = "mediaplayer";

    /** The engine key the preferences select: "exo2", "engine" + media_engine_mode, or "mediaplayer". */
    public static String engineKey(SharedPreferences prefs) {
        // Highest priority: when this key is true, the other engine keys are ignored.
        if (prefs.getBoolean("use_exo2_adaptive", false)) {
            return ENGINE_EXO2;
        }
        // Defaults to true, so a fresh install gets the native engine.
        if (prefs.getBoolean("use_new_mediaengine", true)) {
            // Mode "1" gives "engine1". A mode with no case below, for example "4", falls to the
            // default branch and is handled as ExoPlayer 2.
            return "engine" + prefs.getString("media_engine_mode", "1");
        }
        return ENGINE_MEDIAPLAYER;
    }

    /** The chosen engine for the URL, or null when no engine takes the URL. */
    public VideoPlayerApi create(Context appContext, String url) {
        // Null or empty URLs get no engine, whatever the settings say.
        if (url == null || url.isEmpty()) {
            return null;
        }
        // A bare path such as "/sdcard/a.mkv" has no scheme, so this is null.
        String scheme = Uri.parse(url).getScheme();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        switch (engineKey(prefs)) {
            // The native engine and the MediaPlayer engines open every location (the ones their
            // own readers don't take go through the local proxy), so they take any URL.
            case "engine1":
                // Only the native engine reads switch_to_uhd, which defaults to false.
                return new NativeExoPlayer(appContext, prefs.getBoolean("switch_to_uhd", false));
            case "engine2":
                return new ProxyVideoPlayer(appContext);
            case "engine3":
                return new ProxyMediaPlayer(appContext);
            case ENGINE_MEDIAPLAYER:
                return new ProxyMediaPlayer2(appContext);
            default:
                // Stock ExoPlayer 2 plays what its own data sources open.
                return takesExo2(scheme) ? new ExoVideoPlayer(appContext) : null;
        }
    }

    /**
     * A null scheme counts as a local file.
     */
    private static boolean takesExo2(String scheme) {
        return scheme == null || scheme.equals("file") || scheme.equals("content")
                || scheme.equals("http") || scheme.equals("https");
    }
}
