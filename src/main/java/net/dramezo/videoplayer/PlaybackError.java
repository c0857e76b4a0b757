package net.dramezo.videoplayer;

/**
 * Holds only a message, which ExoVideoPlayer.onPlayerError builds as "Exo2 <kind>: <cause>".
 */
public class PlaybackError {
    private String message;

    PlaybackError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}
