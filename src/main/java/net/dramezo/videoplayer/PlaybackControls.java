/*
 * Adapts a VideoPlayerApi to leanback's PlayerAdapter, so the transport glue reads position,
 * duration and play state from the player and sends play, pause and seeks to it. Skips move by 10
 * s plus a log-scaled extra, previous and next jump between five-minute marks, and
 * seekForward/seekBackward move by 20 s times a factor. The previous/next, aspect,
 * picture-in-picture and settings requests go to a ControlsListener. While enabled, a Handler loop
 * pushes position, buffered position and duration to the glue every 500 ms and ticks the listener.
 */
package net.dramezo.videoplayer;

import android.os.Handler;

public class PlaybackControls extends androidx.leanback.media.PlayerAdapter {

    private VideoPlayerApi player;
    private ControlsListener listener;
    private final Handler handler;
    private final Runnable progressUpdater;
    /**
     * Passed as the buffering flag on every tick; stopProgressUpdates clears it, and no code here
     * sets it back.
     */
    private boolean progressEnabled = true;

    interface ControlsListener {
       void onProgressTick();
       void onPreviousRequested();
       void onAspectChangeRequested();
       void onPictureInPictureRequested();
       void onNextRequested();
       void onSettingsRequested();
    }

    public PlaybackControls(VideoPlayerApi player, ControlsListener listener) {
        this.player = player;
        this.listener = listener;
        // Bound to the Looper of the constructing thread, so ticks run there; the object must be
        // built on a thread that has a Looper, such as the main thread.
        this.handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                androidx.leanback.media.PlayerAdapter.Callback callback = getCallback();
                callback.onCurrentPositionChanged(PlaybackControls.this);
                callback.onBufferedPositionChanged(PlaybackControls.this);
                callback.onDurationChanged(PlaybackControls.this);
                // Reschedules itself every 500 ms until setProgressUpdatingEnabled(false) removes it.
                handler.postDelayed(this, 500L);
                callback.onBufferingStateChanged(PlaybackControls.this, progressEnabled);
                if(listener != null) listener.onProgressTick();
            }
        };
    }

    public void requestPrevious() {
        if(listener != null) listener.onPreviousRequested();
    }

    public void skipBackward() {
        rewindBy(0);
    }

    public void requestAspectChange() {
        if(listener != null) listener.onAspectChangeRequested();
    }

    public void requestPictureInPicture() {
        if(listener != null) listener.onPictureInPictureRequested();
    }

    public void skipForward() {
        fastForwardBy(0);
    }

    public void seekBackward(float factor) {
        if(player != null && player.isPrepared()) {
            // Example: factor 1.5 goes back 20 * 1000 * 1.5 = 30000 ms, and the result is clamped
            // at 0.
            int newPos = player.getCurrentPosition() - (int) (20 * 1000.0 * factor);
            if (newPos < 0) newPos = 0;
            player.seekTo(newPos);
        }
    }

    public void rewindBy(int level) {
        if(player != null && player.isPlaying()) {
            // Example: level 0 gives ln 1 = 0, so 10000 ms back; level 2 gives 10000 + (int)(5000
            // * ln 3) = 10000 + 5493 = 15493 ms. This acts only while playing, whereas
            // seekBackward needs only a prepared player.
            int newPos = player.getCurrentPosition() - 10 * 1000 - (int) (5 * 1000 * Math.log(level + 1));
            if (newPos < 0) newPos = 0;
            player.seekTo(newPos);
        }
    }

    public void seekForward(float factor) {
        if(player != null && player.isPrepared()) {
            int newPos = player.getCurrentPosition() + (int) (20 * 1000.0 * factor);
            // A target past the end lands 1 s before the duration instead.
            if(newPos > player.getDuration()) {
                newPos = player.getDuration() - 1000;
            }
            player.seekTo(newPos);
        }
    }

    public void fastForwardBy(int level) {
        if(player != null && player.isPlaying()) {
            // Same formula as rewindBy in the other direction, e.g. 10000 ms forward for level 0.
            int newPos = player.getCurrentPosition() + 10 * 1000 + (int) (5 * 1000 * Math.log(level + 1));
            if(newPos > player.getDuration()) {
                newPos = player.getDuration() - 1000;
            }
            player.seekTo(newPos);
        }
    }

    public void requestSettings() {
        if(listener != null) listener.onSettingsRequested();
    }

    public void requestNext() {
        if(listener != null) listener.onNextRequested();
    }

    @Override
    public long getBufferedPosition() {
        if(player != null) {
            return player.getBufferedPosition();
        } else {
            // -1 when no player is attached; the other getters below do the same.
            return -1;
        }
    }

    @Override
    public long getCurrentPosition() {
        if(player != null) {
            return player.getCurrentPosition();
        } else {
            return -1;
        }
    }

    @Override
    public long getDuration() {
        if(player != null) {
            return player.getDuration();
        } else {
            return -1;
        }
    }

    @Override
    public boolean isPlaying() {
        if(player != null) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    @Override
    public void next() {
        if(player != null && player.isPrepared()) {
            // Integer division floors to a five-minute mark and then adds five minutes. Example:
            // at 7:30 (450000 ms), 450000 / 300000 = 1, so 300000 + 300000 = 600000, which is
            // 10:00.
            int newPos = player.getCurrentPosition() / (5 * 60 *1000)*(5 * 60 *1000) + (5 * 60 *1000);
            if (newPos < 0) newPos = 0;
            player.seekTo(newPos);
        }
    }

    @Override
    public void pause() {
        if(player != null) player.pause();
    }

    @Override
    public void play() {
        if(player != null) player.play();
    }

    @Override
    public void previous() {
        if(player != null && player.isPrepared()) {
            // Example: at 12:00 (720000 ms) the floor is 600000, minus 300000 gives 300000 (5:00);
            // at 3:00 the result is negative and clamps to 0.
            int newPos = player.getCurrentPosition() / (5 * 60 *1000)*(5 * 60 *1000) - (5 * 60 *1000);
            if (newPos < 0) newPos = 0;
            player.seekTo(newPos);
        }
    }

    @Override
    public void seekTo(long pos) {
        if(player != null && player.isPrepared()) {
            // The cast to int is exact for positions up to Integer.MAX_VALUE ms.
            int newPos = (int)pos;
            player.seekToPosition(newPos, true);
        }
    }

    @Override
    public void setProgressUpdatingEnabled(boolean startProgress) {
        // Removing first keeps a single loop when setProgressUpdatingEnabled(true) is called
        // repeatedly.
        handler.removeCallbacks(progressUpdater);
        if(startProgress) {
            handler.post(progressUpdater);
        }
    }

    public void stopProgressUpdates() {
        // Leaves the handler loop running; its later ticks keep reporting buffering as false.
        progressEnabled = false;
        getCallback().onBufferingStateChanged(this, false);
        getCallback().onPlayStateChanged(this);
    }

    /** The transport's fast forward, as the media session sends it: one skip forward. */
    @Override
    public void fastForward() {
        skipForward();
    }

    /** The transport's rewind, as the media session sends it: one skip back. */
    @Override
    public void rewind() {
        skipBackward();
    }
}
