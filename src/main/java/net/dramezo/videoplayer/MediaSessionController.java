/*
 * Publishes the player to the system as a platform MediaSession and relays the session's transport
 * commands back to a PlaybackListener. The controller keeps its own copy of title, duration, play
 * state and position. setTitle, startPlayback and updatePosition change that copy and republish
 * metadata or playback state from it. The session is created inactive: startPlayback activates it,
 * deactivate hides it and release ends it. Incoming commands arrive on SessionCallback, which
 * forwards each one to the listener when one was given.
 */
package net.dramezo.videoplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Log;

import net.dramezo.vimuhd.ResumePlayProxyActivity;

public class MediaSessionController {

    private Context context;
    private MediaSession session;
    private SessionCallback callback;
    /**
     * Starts at 0, which is PlaybackState.STATE_NONE, until startPlayback or updatePosition sets
     * playing or paused.
     */
    private int state;
    /**
     * Milliseconds; a value of 0 or less leaves the duration out of the metadata.
     */
    private long duration;
    private PlaybackListener listener;
    private String title = "";
    /**
     * -1 equals PlaybackState.PLAYBACK_POSITION_UNKNOWN and is reported until the first
     * updatePosition call.
     */
    private long position = -1;

    public interface PlaybackListener {
        void onSessionFastForward();
        void onSessionPause();
        void onSessionPlay();
        void onSessionRewind();
        void onSessionSeekTo(long pos);
        void onSessionSkipToNext();
        void onSessionSkipToPrevious();
        void onSessionStop();
    }

    public MediaSessionController(Activity activity, PlaybackListener listener) {
        duration = 0;
        // Only the application context is kept, so the session holds no reference to the activity.
        this.context = activity.getApplicationContext();
        this.listener = listener;

        callback = new SessionCallback();
        session = new MediaSession(context, "Vimu");
        // Asks the system to deliver media buttons and transport controls to this session's
        // callback.
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(callback);
        Intent intent = new Intent(context.getApplicationContext(), ResumePlayProxyActivity.class);
        // From API 31 a PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE is
        // added there; FLAG_UPDATE_CURRENT reuses an existing intent with request code 99 and
        // updates its extras.
        session.setSessionActivity(PendingIntent.getActivity(context.getApplicationContext(), 99, intent, Build.VERSION.SDK_INT>=31 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private long getPlaybackActions() {
        // The two sets differ only in offering pause while playing and play otherwise, so
        // controllers show the right toggle.
        if(state == PlaybackState.STATE_PLAYING) {
            return PlaybackState.ACTION_SEEK_TO |
                    PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_STOP |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_REWIND|
                    PlaybackState.ACTION_FAST_FORWARD |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                    PlaybackState.ACTION_PLAY_FROM_SEARCH;
        } else {
            return PlaybackState.ACTION_SEEK_TO |
                    PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_STOP |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_REWIND|
                    PlaybackState.ACTION_FAST_FORWARD |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                    PlaybackState.ACTION_PLAY_FROM_SEARCH;
        }
    }

    private void updateMetadata() {
        MediaMetadata.Builder metadata = new MediaMetadata.Builder();
        metadata.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        metadata.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        metadata.putString(MediaMetadata.METADATA_KEY_ARTIST, "Vimu");
        // When the length is unknown the key is left out rather than reported as zero.
        if(duration > 0) {
            metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        }
        session.setMetadata(metadata.build());
    }

    private void updatePlaybackState() {
        PlaybackState.Builder state = new PlaybackState.Builder();
        state.setActions(getPlaybackActions());
        // Speed is 1.0 in every state, including paused; the position is whatever updatePosition
        // last stored.
        state.setState(this.state, this.position, 1.0f);
        session.setPlaybackState(state.build());
    }

    public void setTitle(String title) {
        // A null or unchanged title does nothing, so repeated calls don't republish metadata.
        if(title != null && !title.equals(this.title)) {
            this.title = title;
            updateMetadata();
        }
    }

    public void startPlayback(long duration) {
        // Activates the session on the first call and again after deactivate; otherwise only state
        // and metadata are refreshed.
        if(!session.isActive()) {
            Log.i("VimuMediaSession", "Activate session.");
            session.setActive(true);
        }
        state = PlaybackState.STATE_PLAYING;
        this.duration = duration;
        // The position is left as updatePosition last set it.
        updatePlaybackState();
        updateMetadata();
    }

    public void deactivate() {
        // The session object stays usable, and the next startPlayback activates it again.
        session.setActive(false);
    }

    /**
     * Only PAUSED (paused true) or PLAYING (false) can be set here.
     */
    public void updatePosition(long pos, boolean paused) {
        // Each call republishes the full playback state, including the action set for the new
        // state.
        this.position = pos;
        if(paused) {
            state = PlaybackState.STATE_PAUSED;
        } else {
            state = PlaybackState.STATE_PLAYING;
        }
        updatePlaybackState();
    }

    private class SessionCallback extends MediaSession.Callback {

        /**
         * Each override runs the platform default and then forwards to the listener only if one
         * exists; with a null listener, commands have no effect.
         */
        @Override
        public void onFastForward() {
            super.onFastForward();
            if(listener != null) listener.onSessionFastForward();
        }

        @Override
        public void onPause() {
            super.onPause();
            if(listener != null) listener.onSessionPause();
        }

        @Override
        public void onPlay() {
            super.onPlay();
            if(listener != null) listener.onSessionPlay();
        }

        @Override
        public void onRewind() {
            super.onRewind();
            if(listener != null) listener.onSessionRewind();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            if(listener != null) listener.onSessionSeekTo(pos);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            if(listener != null) listener.onSessionSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            if(listener != null) listener.onSessionSkipToPrevious();
        }

        @Override
        public void onStop() {
            super.onStop();
            if(listener != null) listener.onSessionStop();
        }
    }

    /** Ends the session for good, when the player screen goes: each screen makes a new one. */
    public void release() {
        // Deactivates first, then releases; session must not be used after this.
        deactivate();
        session.release();
    }
}
