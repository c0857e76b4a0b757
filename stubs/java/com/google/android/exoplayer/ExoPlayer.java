package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer 1.x (package com.google.android.exoplayer), which no registry serves,
 * with only what the app calls. It decodes nothing: prepare has each renderer read its source's
 * formats and the player reports READY; while it plays, a playback thread pulls the samples from
 * the sources through the renderers and drops them, the position following their timestamps
 * (paced by SystemClock), until every renderer reached the end of its stream and the player
 * reports ENDED. Listener calls arrive on the thread that created the player.
 */
public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    /**
     * There is no STATE_BUFFERING (3 in the library), so this player never reports waiting for
     * data: while a renderer lags, the position just stops at that renderer's last sample.
     */
    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    /** Duration or position not known. */
    public static final long UNKNOWN_TIME = -1;

    public static final class Factory {
        private Factory() {}

        /**
         * rendererCount only sizes the track selections, while the library's other factory
         * overloads also take buffering thresholds.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer(rendererCount);
        }
    }

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    private static final int MSG_PREPARE = 0, MSG_PLAY_WHEN_READY = 1, MSG_WORK = 2, MSG_SEEK = 3,
            MSG_SELECT_TRACK = 4, MSG_CUSTOM = 5, MSG_STOP = 6, MSG_RELEASE = 7;
    private static final int WORK_INTERVAL_MS = 10;

    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Handler eventHandler;
    private final HandlerThread playbackThread;
    private final Handler handler;
    private final int[] selectedTracks;
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile long positionUs;
    private volatile long durationUs = UNKNOWN_TIME;
    private long lastWorkMs;

    private ExoPlayer(int rendererCount) {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        selectedTracks = new int[rendererCount];
        playbackThread = new HandlerThread("ExoPlayer:Playback");
        playbackThread.start();
        handler = new Handler(playbackThread.getLooper(), this::handleMessage);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare(TrackRenderer... renderers) {
        handler.obtainMessage(MSG_PREPARE, renderers).sendToTarget();
    }

    /** Picks the rendererIndex-th renderer's trackIndex-th track (among those it handles). */
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        handler.obtainMessage(MSG_SELECT_TRACK, rendererIndex, trackIndex).sendToTarget();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
            handler.obtainMessage(MSG_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
        }
    }

    /** Hands messageType and message to the renderer on the playback thread. */
    public void sendMessage(TrackRenderer target, int messageType, Object message) {
        // Only the asynchronous form exists, while the library also offers blockingSendMessage,
        // which waits until the renderer has handled the message.
        handler.obtainMessage(MSG_CUSTOM, messageType, 0, new Object[] {target, message}).sendToTarget();
    }

    public void seekTo(long positionMs) {
        positionUs = positionMs * 1000;
        handler.obtainMessage(MSG_SEEK, positionUs).sendToTarget();
    }

    public void stop() {
        handler.sendEmptyMessage(MSG_STOP);
    }

    /** Releases the renderers' sources and ends the playback thread; returns when both are done. */
    public void release() {
        handler.sendEmptyMessage(MSG_RELEASE);
        try {
            playbackThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** In milliseconds, or UNKNOWN_TIME. */
    public long getDuration() {
        return durationUs == UNKNOWN_TIME ? UNKNOWN_TIME : durationUs / 1000;
    }

    /**
     * The library's getPlaybackState, getPlayWhenReady and getBufferedPosition have no counterpart
     * here.
     */
    public long getCurrentPosition() {
        return positionUs / 1000;
    }

    private boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_PREPARE:
                    doPrepare((TrackRenderer[]) msg.obj);
                    break;
                case MSG_PLAY_WHEN_READY:
                    lastWorkMs = SystemClock.elapsedRealtime();
                    eventHandler.post(() -> {
                        for (Listener listener : listeners) listener.onPlayWhenReadyCommitted();
                    });
                    break;
                case MSG_WORK:
                    doSomeWork();
                    break;
                case MSG_SEEK:
                    positionUs = (Long) msg.obj;
                    lastWorkMs = SystemClock.elapsedRealtime();
                    for (TrackRenderer renderer : renderers) renderer.seekTo(positionUs);
                    if (state == STATE_ENDED) {
                        setState(STATE_READY);
                        handler.sendEmptyMessage(MSG_WORK);
                    }
                    break;
                case MSG_SELECT_TRACK:
                    selectedTracks[msg.arg1] = msg.arg2;
                    if (state != STATE_IDLE && msg.arg1 < renderers.length) {
                        renderers[msg.arg1].disable();
                        renderers[msg.arg1].enable(msg.arg2, positionUs);
                    }
                    break;
                case MSG_CUSTOM:
                    Object[] target = (Object[]) msg.obj;
                    ((TrackRenderer) target[0]).handleMessage(msg.arg1, target[1]);
                    break;
                case MSG_STOP:
                    stopRenderers();
                    break;
                case MSG_RELEASE:
                    stopRenderers();
                    for (TrackRenderer renderer : renderers) renderer.release();
                    playbackThread.quit();
                    break;
            }
        } catch (Exception e) {
            stopRenderers();
            ExoPlaybackException error = new ExoPlaybackException(e);
            eventHandler.post(() -> {
                for (Listener listener : listeners) listener.onPlayerError(error);
            });
        }
        return true;
    }

    private void doPrepare(TrackRenderer[] renderers) throws Exception {
        this.renderers = renderers;
        setState(STATE_PREPARING);
        for (TrackRenderer renderer : renderers) {
            while (!renderer.prepare(positionUs)) {
                Thread.sleep(WORK_INTERVAL_MS);
            }
        }
        long duration = UNKNOWN_TIME;
        for (int i = 0; i < renderers.length; i++) {
            renderers[i].enable(i < selectedTracks.length ? selectedTracks[i] : 0, positionUs);
            duration = Math.max(duration, renderers[i].getDurationUs());
        }
        durationUs = duration;
        lastWorkMs = SystemClock.elapsedRealtime();
        // Goes straight from PREPARING to READY, without the buffering the library waits for
        // first.
        setState(STATE_READY);
        handler.sendEmptyMessage(MSG_WORK);
    }

    /**
     * Moves the position on by the time passed while playing, has each renderer drop the samples
     * up to it, and lets the position follow the slowest renderer that has not ended.
     */
    private void doSomeWork() throws Exception {
        if (state != STATE_READY) return;
        long nowMs = SystemClock.elapsedRealtime();
        long targetUs = positionUs + (playWhenReady ? (nowMs - lastWorkMs) * 1000 : 0);
        lastWorkMs = nowMs;
        long followedUs = targetUs;
        long endUs = positionUs;
        boolean ended = true;
        for (TrackRenderer renderer : renderers) {
            renderer.render(targetUs);
            if (!renderer.isEnded()) {
                ended = false;
                followedUs = Math.min(followedUs, renderer.getLastSampleTimeUs());
            }
            endUs = Math.max(endUs, renderer.getLastSampleTimeUs());
        }
        if (ended) {
            positionUs = endUs;
            setState(STATE_ENDED);
        } else {
            positionUs = Math.max(positionUs, followedUs);
            handler.sendEmptyMessageDelayed(MSG_WORK, WORK_INTERVAL_MS);
        }
    }

    private void stopRenderers() {
        handler.removeMessages(MSG_WORK);
        for (TrackRenderer renderer : renderers) renderer.disable();
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyState();
        }
    }

    private void notifyState() {
        boolean playWhenReady = this.playWhenReady;
        int state = this.state;
        eventHandler.post(() -> {
            for (Listener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
        });
    }
}
