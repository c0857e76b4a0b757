/*
 * Holds an ordered item list behind the list's own lock, plus playback flags and request headers
 * as unsynchronized fields. PlaylistController moves through the items by index, and getItem turns
 * any out-of-range index into null.
 */
package playlist;

import android.net.Uri;

import java.util.ArrayList;

/**
 * An ordered list of media items that the playlist manager and the photo player step through.
 * Flags: bit 1 forcedirect, 2 forcelive, 4 forceresume. A continuous playlist wraps around at
 * both ends (PlaylistController).
 */
public class Playlist {

    /**
     * Mutable record; the playlist stores it as is and returns the same object from getItem.
     */
    public static class PlaylistItem {
        public String name;
        public String title;
        public Uri uri;
        public String contentType;
        public String watchedName;
        public String watchedPath;
        public String subtitlePath;
        public String altSoundPath;
    }

    private final String name;
    private final String baseDir;
    private final String query;
    private final boolean continuous;
    /**
     * Every access to the list synchronizes on it, so items can be added while another thread
     * reads them.
     */
    private final ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
    /**
     * A bit set, for example 5 means forcedirect and forceresume. It is not guarded by the items
     * lock.
     */
    private int flags = 0;
    private String[] headers = null;

    public Playlist(String name, String baseDir, String query) {
        // Playlists built this way do not wrap around.
        this(name, baseDir, query, false);
    }

    public Playlist(String name, String baseDir, String query, boolean continuous) {
        this.name = name;
        this.baseDir = baseDir;
        this.query = query;
        this.continuous = continuous;
    }

    public void addItem(String name, String title, Uri uri, String contentType,
                        String watchedName, String watchedPath, String subtitlePath,
                        String altSoundPath) {
        PlaylistItem item = new PlaylistItem();
        item.name = name;
        item.title = title;
        item.uri = uri;
        item.contentType = contentType;
        item.watchedName = watchedName;
        item.watchedPath = watchedPath;
        item.subtitlePath = subtitlePath;
        item.altSoundPath = altSoundPath;
        // Items are always appended, so earlier indices never change.
        synchronized (items) {
            items.add(item);
        }
    }

    // null when index is out of range
    public PlaylistItem getItem(int index) {
        synchronized (items) {
            // Null covers both the -1 and count values that PlaylistController returns past the
            // ends.
            if (index < 0 || index >= items.size())
                return null;
            return items.get(index);
        }
    }

    public int getItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    /**
     * Package-private; only PlaylistController needs it.
     */
    boolean isContinuous() {
        return continuous;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces all bits at once; callers must combine bits themselves.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String[] getHeaders() {
        return headers;
    }

    /**
     * The array is kept as given, and null means no headers.
     */
    public void setHeaders(String[] headers) {
        this.headers = headers;
    }
}
