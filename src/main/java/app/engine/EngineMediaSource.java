/*
 * Exposes the media engine to ExoPlayer as a MediaSource with one period. prepareEngine() opens
 * the URI with its headers and records success or failure. prepareSource() then reports a
 * single-period timeline built from the engine's duration and seekability. createPeriod() returns
 * a new EngineMediaPeriod over the same engine on each call, and releaseSource() closes the engine
 * only if the open succeeded. The listener methods and enable/disable store nothing.
 */
package app.engine;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

import app.mediaengine.MediaEnginePlayer;

import lombok.SneakyThrows;

public class EngineMediaSource implements MediaSource
{
    MediaEnginePlayer engine;

    String[] headers;
    Uri uri;
    private Timeline timeline;
    private MediaItem mediaItem;
    boolean prepared = false;
    boolean prepareError = false;

    public EngineMediaSource(MediaEnginePlayer engine, Uri uri, String[] headers)
    {
        this.engine = engine;
        this.uri = uri;
        this.headers = headers;
    }

    public MediaEnginePlayer getEngine() {
        return engine;
    }

    /**
     * Must run before maybeThrowSourceInfoRefreshError(), which turns a failed open into an IOException.
     */
    public boolean prepareEngine()
    {
        // A failed open leaves prepared false, so releaseSource() will not close the engine.
        if (!engine.open(uri.toString(), headers)) {
            prepareError = true;
            return false;
        }

        prepared = true;
        return true;
    }
    @Override
    public MediaItem getMediaItem() {
        // Null until prepareSource() builds the item.
        return mediaItem;
    }

    @Override
    public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {

    }

    @SneakyThrows
    @Override
    public void maybeThrowSourceInfoRefreshError() {
        if (prepareError)
            throw new IOException("Media prepare error");
    }

    @Override
    public boolean isSingleWindow() {
        return MediaSource.super.isSingleWindow();
    }

    @Override
    public Timeline getInitialTimeline() {
        return MediaSource.super.getInitialTimeline();
    }

    @Override
    public void prepareSource(MediaSource.MediaSourceCaller caller, TransferListener mediaTransferListener, PlayerId playerId) {
        // The item carries only a fixed URI; the real URI stays with the engine.
        mediaItem = new MediaItem
                .Builder()
                .setUri("engine://stream")
                .build();

        // Milliseconds to microseconds: 90,000 becomes 90,000,000.
        long duration = engine.getDuration() * 1000L;
        boolean isSeekable = engine.isSeekable();
        // Neither dynamic nor live, with no manifest; the window and the period both span the
        // whole duration.
        timeline = new SinglePeriodTimeline(duration, isSeekable, false, false, null, mediaItem);
        caller.onSourceInfoRefreshed(this, timeline);
    }

    @Override
    public void enable(MediaSource.MediaSourceCaller caller) {

    }

    @Override
    public void disable(MediaSource.MediaSourceCaller caller) {

    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Every period shares the one engine; the period id and the start position are not passed
        // on.
        return new EngineMediaPeriod(engine, allocator);
    }

    @Override
    public void releaseSource(MediaSource.MediaSourceCaller caller) {
        // The flag is cleared so that a second release does not close the engine again.
        if (prepared) {
            engine.close();
            prepared = false;
        }
    }

    @Override
    public void addDrmEventListener(Handler handler, DrmSessionEventListener eventListener) {

    }

    @Override
    public void removeDrmEventListener(DrmSessionEventListener eventListener) {

    }

    @Override
    public void removeEventListener(MediaSourceEventListener eventListener) {

    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {

    }
}
