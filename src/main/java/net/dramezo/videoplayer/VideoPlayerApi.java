/*
 * Declares the player operations the app uses on top of PlayerControls: source, header and
 * subtitle setup, surface and view wiring, track listing and selection, playback control, seeking
 * and release. It also declares the listener through which the player reports track changes,
 * subtitle lines, errors, the end of playback and the start of playback.
 */
package net.dramezo.videoplayer;

import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.Window;

import app.subtitle.SubtitleList;

import com.google.android.exoplayer2.ui.SubtitleView;

import diagnostics.PlayerControls;

public interface VideoPlayerApi extends PlayerControls {

    /**
     * ExoVideoPlayer calls onTracksChanged after each track rebuild, onError for player errors,
     * onEnded on the ended state and onStarted at most once.
     */
    interface VideoPlayerListener {
        void onTracksChanged();
        void onSubtitleLines(SubtitleList.Line[] lines, SubtitleList subtitles);
        void onError(PlaybackError error);
        void onEnded();
        void onStarted();
    }

    void setWindow(Window window);

    void setDataSource(Uri url, String title);

    void setHttpHeaders(String[] httpHeaders);

    void setExternalAudio(String url);

    void setSubtitleCharset(String charset);

    void setSubtitleView(SubtitleView subtitleView);

    void setSurfaceView(SurfaceView surfaceView);

    void setSurface(Surface surface);

    void setStartPercent(int startPercent);

    boolean isPrepared();

    boolean isSpeedSupported();

    boolean hasExternalSubtitles();

    boolean isExternalAudioActive();

    boolean isAudioOnly();

    /**
     * Audio indexes are 0-based list positions; in ExoVideoPlayer, subtitle indexes are 1-based,
     * with 0 or less meaning none and getSubtitleIndex returning -1.
     */
    int getSelectedAudioIndex();

    int getSubtitleIndex();

    String getTitle();

    void selectAudioTrack(int index);

    void selectSubtitleTrack(int index);

    String getSelectedAudioName();

    String getSelectedSubtitleName();

    String getChapterName(int index);

    String getAudioTrackName(int index);

    String getSubtitleTrackName(int index);

    int getAudioTrackCount();

    int nextSubtitleTrack();

    int getSubtitleTrackCount();

    void setPreferredTracks(int audioId, int subtitleId);

    boolean hasSubtitles();

    int shiftSubtitleOffset(int ms);

    int shiftAltAudioOffset(int ms);

    void setListener(VideoPlayerListener listener);

    void setPlaybackSpeed(float speed);

    int previousChapter();

    int nextChapter();

    float getAspectRatio();

    void play();

    void pause();

    void stop();

    boolean togglePlayPause();

    void seekTo(int msec);

    void seekToPosition(int msec, boolean instant);

    void release();

    String getVideoInfo();

    void setForcedSubtitle(String path);

    void setContentType(String contentType);

    void toggleExternalAudio();

    boolean isReleased();

    /**
     * The inverse of isPlaying, so in ExoVideoPlayer an unprepared or released player counts as
     * paused.
     */
    default boolean isPaused() { return !isPlaying(); }
}
