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
}
