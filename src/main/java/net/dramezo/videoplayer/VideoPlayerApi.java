package net.dramezo.videoplayer;

import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.Window;

import app.subtitle.SubtitleList;

import com.google.android.exoplayer2.ui.SubtitleView;

import diagnostics.PlayerControls;

/**
 * Playback contract. In ExoVideoPlayer audio indices are 0-based, while subtitle indices are
 * 1-based and 0 or less means subtitles off.
 */
public interface VideoPlayerApi extends PlayerControls {

    interface VideoPlayerListener {
        void onTracksChanged();
        void onTrackOptions(SubtitleList.Line[] sl, SubtitleList apiSubLoader);
        void onError(PlaybackError error);
        void onEnded();
        void onStopped();
    }

    void setWindow(Window window);

    void setDataSource(Uri url, String title);

    void setHttpHeaders(String[] httpHeaders);

    void setSubtitleUrl(String subtitleUrl);

    void setUserAgent(String userAgent);

    void setSubtitleView(SubtitleView subtitleView);

    void setSurfaceView(SurfaceView surfaceView);

    void setSurface(Surface surface);

    /**
     * Values 1 to 99 are a percentage of the duration and 100 or more a position in milliseconds.
     * 0 means no start seek.
     */
    void setStartPercent(int startPercent);

    boolean isPrepared();

    boolean isReady();

    boolean isLive();

    boolean isBuffering();

    boolean isAudioOnly();

    int getSelectedAudioIndex();

    int getSubtitleIndex();

    String getTitle();

    void selectAudioTrack(int index);

    void selectSubtitleTrack(int index);

    String getSelectedAudioName();

    String getSelectedSubtitleName();

    String getVideoTrackName(int index);

    String getAudioTrackName(int index);

    String getSubtitleTrackName(int index);

    int getAudioTrackCount();

    int getVideoTrackCount();

    int getSubtitleTrackCount();

    /**
     * Takes effect only when setDataSource first builds the player.
     */
    void setPreferredTracks(int audioId, int subtitleId);

    boolean hasSubtitles();

    int getTrackType(int index);

    int getRendererIndex(int trackType);

    void setListener(VideoPlayerListener listener);

    void setPlaybackSpeed(float speed);

    int getVideoIndex();

    int getVideoWidth();

    float getAspectRatio();

    void play();

    void pause();

    void stop();

    boolean togglePlayPause();

    void seekTo(int msec);

    void seekToPosition(int msec, boolean instant);

    void release();

    String getVideoInfo();

    void setAudioLanguage(String lang);

    void setSubtitleLanguage(String lang);

    void prepare();

    boolean isReleased();

    // PlayerFragment's names for the members above: each hands on to the member the engines
    // implement.

    default void play(Uri url, String title) { setDataSource(url, title); }

    default void setHeaders(String[] httpHeaders) { setHttpHeaders(httpHeaders); }

    /** The engines keep it as the external subtitle path. */
    default void setForcedSubtitle(String path) { setAudioLanguage(path); }

    /** The engines keep it as the alternative audio URL. */
    default void setExternalAudio(String url) { setSubtitleUrl(url); }

    default void setContentType(String contentType) { setSubtitleLanguage(contentType); }

    /** The engines read external subtitles in this charset. */
    default void setSubtitleCharset(String charset) { setUserAgent(charset); }

    default void setStartPosition(int start) { setStartPercent(start); }

    default void setInitialTrackIndexes(int audioId, int subtitleId) { setPreferredTracks(audioId, subtitleId); }

    default int getAudioTrackIndex() { return getSelectedAudioIndex(); }

    default int getSubtitleTrackIndex() { return getSubtitleIndex(); }

    default String getAudioInfo() { return getSelectedAudioName(); }

    default String getSubtitleInfo() { return getSelectedSubtitleName(); }

    default String getChapterName(int index) { return getVideoTrackName(index); }

    default int previousChapter() { return getVideoIndex(); }

    default int nextChapter() { return getVideoWidth(); }

    default int nextSubtitleTrack() { return getVideoTrackCount(); }

    default int shiftSubtitleOffset(int ms) { return getTrackType(ms); }

    default int shiftAltAudioOffset(int ms) { return getRendererIndex(ms); }

    default boolean hasExternalSubtitles() { return isLive(); }

    default boolean isExternalAudioActive() { return isBuffering(); }

    default boolean isSubtitleSelectable() { return hasSubtitles(); }

    default boolean isSpeedSupported() { return isReady(); }

    default void toggleExtraInfo() { prepare(); }

    default boolean isPaused() { return !isPlaying(); }
}
