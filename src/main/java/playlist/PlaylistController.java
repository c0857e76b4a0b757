/*
 * Every method synchronizes on the controller, so reading the playlist and moving the index happen
 * as one step.
 */
package playlist;

/**
 * The playlist being played and its current index, kept by MediaProxyService for the playlist
 * manager and the photo player across their activities. Each move returns the new index; past
 * either end it is out of range (so Playlist.getItem returns null), unless the playlist is
 * continuous, which wraps around.
 */
public class PlaylistController {

    private Playlist playlist = null;
    private int index = 0;

    // A new playlist (or none) starts at its first item
    public synchronized void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        index = 0;
    }

    public synchronized Playlist getPlaylist() {
        return playlist;
    }

    /**
     * No range check; an out-of-range index later gives null from getItem.
     */
    public synchronized int seek(int index) {
        this.index = index;
        return index;
    }

    public synchronized int current() {
        return index;
    }

    /**
     * For 3 items at index 2, next gives 3 (past the end), or 0 if the playlist is continuous.
     * With no playlist it gives 0.
     */
    public synchronized int next() {
        int count = playlist == null ? 0 : playlist.getItemCount();
        if (index + 1 < count)
            index++;
        else
            index = playlist != null && playlist.isContinuous() ? 0 : count;
        return index;
    }

    /**
     * Math.min brings a past-the-end index back, so index 3 of 3 becomes 2. From 0 it gives -1, or
     * count - 1 when continuous, which is also -1 for an empty playlist.
     */
    public synchronized int previous() {
        int count = playlist == null ? 0 : playlist.getItemCount();
        if (index > 0)
            index = Math.min(index, count) - 1;
        else
            index = playlist != null && playlist.isContinuous() ? count - 1 : -1;
        return index;
    }

    /**
     * Gives -1 when there is no playlist or it is empty.
     */
    public synchronized int last() {
        index = (playlist == null ? 0 : playlist.getItemCount()) - 1;
        return index;
    }
}
