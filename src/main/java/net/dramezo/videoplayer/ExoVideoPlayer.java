/*
 * Plays a URI with ExoPlayer and exposes it through VideoPlayerApi. setDataSource builds the
 * player once in prepareSource, using the preferred tracks, HTTP headers, forced subtitle and
 * surface set beforehand; startPlayback then marks it prepared and applies the start position.
 * Player callbacks drive the rest: the first ready state records the formats and starts a display
 * mode switch, and when that switch completes, play-when-ready is set and onStarted is reported.
 * Track changes rebuild the lists that the name and index getters read. Non-instant seeks are
 * handed to the SleepTimer and applied in onTimeout; release frees the player and the display
 * helper.
 */
package net.dramezo.videoplayer;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import app.display.DisplayModeHelper;
import app.mediaengine.DeviceMediaProfile;
import app.mediaengine.MediaProfileFactory;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import com.google.android.exoplayer2.ui.SubtitleView;

import com.google.android.exoplayer2.util.MimeTypes;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaMetadata;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dramezo.vimuhd.R;

/**
 * Wraps the player behind VideoPlayerApi. It also receives player events, deferred seeks from the
 * SleepTimer through onTimeout, and the end of a display mode switch. updateTracks rebuilds the
 * track lists on every track change.
 */
public class ExoVideoPlayer implements VideoPlayerApi, Player.Listener, SleepTimer.TimeoutListener, DisplayModeHelper.Callback {

    private static String TAG = "ExoPlayer2";
    private Context context;
    /**
     * Created in prepareSource; selectAudioTrack and selectSubtitleTrack rebuild its current
     * parameters, so both need setDataSource to have run first.
     */
    private DefaultTrackSelector trackSelector;
    private final com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter;
    private net.dramezo.videoplayer.ExoVideoPlayer.VideoPlayerListener listener;
    private ExoPlayer player = null;
    /**
     * Handed to the player only when prepareSource creates it; a surface set afterwards is stored
     * here but not passed on.
     */
    private Surface surface;
    private Uri uri;
    private String title = "";
    private boolean tunnelingEnabled;
    private boolean released = false;
    private boolean preparing;
    /**
     * Filled by updateTracks with the first format of each non-empty group, in group order; the
     * selected index fields and the name getters index into these lists.
     */
    ArrayList<Format> audioTracks = new ArrayList<>();
    ArrayList<Format> subtitleTracks = new ArrayList<>();
    ArrayList<Format> videoTracks = new ArrayList<>();
    private Window window;
    private DisplayModeHelper displayModeHelper;
    SubtitleView subtitleView;
    SleepTimer seekController;

    private String videoCodec = "";
    private String audioCodec = "";
    private int videoWidth = 0;
    private int videoHeight = 0;
    private float aspectRatio = 0;
    private float frameRate = 0;
    private boolean audioOnly = false;
    /**
     * Set by startPlayback and cleared by release; play, pause, seeking and the position getters
     * do nothing or return defaults while it is false.
     */
    private boolean prepared = false;
    private boolean startNotified = false;
    /**
     * Tracks this class's own calls rather than the player's state; isPlaying and togglePlayPause
     * return it.
     */
    private boolean playing = false;
    /**
     * Set on the first ready state and never cleared, so format capture and the display mode
     * switch happen once per instance.
     */
    private boolean ready = false;

    /**
     * Alternating names and values, read each time an HTTP data source is created.
     */
    private String[] httpHeaders = null;

    /**
     * Read only when prepareSource builds the player: audio is a 0-based index, subtitle is
     * 1-based with 0 or less meaning none, and -1 falls back to the language preferences.
     */
    private int preferredAudioIndex = -1;
    private int preferredSubtitleIndex = -1;
    /**
     * Positions in audioTracks and subtitleTracks, -1 for none; subtitles are exposed 1-based, so
     * getSubtitleIndex adds 1 and selectSubtitleTrack subtracts 1.
     */
    int selectedAudioIndex = -1;
    int selectedSubtitleIndex = -1;
    int selectedVideoIndex = -1;

    private SharedPreferences preferences;
    DeviceMediaProfile trackFormatter;

    /**
     * 0 or less means no start seek. Once startPlayback resolves a percentage, the result in ms is
     * stored here, e.g. 25 of a 200000 ms duration becomes 50000.
     */
    private int startPercent = 0;

    private Timeline.Period drmConfig = null;
    private long pendingSeekMs = -1;

    /**
     * No player is created here; that waits for setDataSource. The SleepTimer gets this object as
     * its timeout listener, so deferred seeks come back through onTimeout.
     */
    public ExoVideoPlayer(Context context) {
        seekController = new SleepTimer(this);
        bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.Builder(context).build();
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        displayModeHelper = null;
        trackFormatter = MediaProfileFactory.create(false);
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public String getSelectedAudioName() {
        // Audio indexes are 0-based, unlike subtitles; -1 gives an empty name.
        return getAudioTrackName(selectedAudioIndex);
    }

    @Override
    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = false;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * onStarted reaches the listener at most once, because this class never clears
     * startNotified.
     */
    private void notifyStarted() {
        if ((listener!=null) && !startNotified) {
            listener.onStarted();
        }
        startNotified = true;
        // prepareSource never sets play-when-ready, so playback begins here once the display mode
        // switch completes, unless play or start ran earlier.
        player.setPlayWhenReady(true);
    }

    public void onPositionUpdate(int positionMs) {
    }

    /**
     * Marks the player prepared and playing right after the source is set, without waiting for the
     * ready state. From then on, play, pause and seek calls are accepted. A percentage waits for
     * the duration: the first ready state runs this again.
     */
    public void startPlayback() {
        prepared = true;
        playing = true;
        // && binds tighter than ||: a value of 100 or more always seeks, while 1 to 99 seeks only
        // once the duration is known.
        if (startPercent >= 100 || startPercent > 0 && player.getDuration() != com.google.android.exoplayer2.C.TIME_UNSET) {
            // values below 100 are a percentage of the duration, others a position in ms
            if (startPercent < 100) {
                // e.g. 25 with a 200000 ms duration gives 200000*25/100 = 50000; the product is
                // computed in long before the int cast. Because startPercent then holds ms, any
                // later startPlayback call seeks to that same position again.
                startPercent = (int) (player.getDuration()*startPercent/100);
            }
            player.seekTo(startPercent);
        }
    }

    /**
     * Called by the factory lambda in prepareSource for every new HTTP data source, so httpHeaders
     * is read at that moment and headers set after the player is built still apply to later
     * requests.
     */
    private com.google.android.exoplayer2.upstream.DataSource buildHttpDataSource(HttpDataSource.Factory factory) {
        HttpDataSource httpDataSource = factory.createDataSource();
        httpDataSource.setRequestProperty("Header", "Value");
        // Fewer than two entries set no headers; the loop bound rounds an odd length down, e.g. 5
        // entries give pairs 0-1 and 2-3 and drop the last.
        if ((httpHeaders != null) && (httpHeaders.length>1)) {
            // headers are given as name/value pairs
            for (int i=0; i<httpHeaders.length/2*2; i +=2) {
                httpDataSource.setRequestProperty(httpHeaders[i], httpHeaders[i + 1]);
            }
        }
        return httpDataSource;
    }

    @Override
    public void onDisplayModeSwitched() {
        // Invoked by DisplayModeHelper when the switch started in startDisplayModeSwitch finishes;
        // this is the only caller of notifyStarted.
        notifyStarted();
    }

    /**
     * Each call makes a new helper. This object is passed as the callback, so completion arrives
     * in onDisplayModeSwitched, which then calls notifyStarted.
     */
    void startDisplayModeSwitch() {
        displayModeHelper = new DisplayModeHelper(context);
        // videoWidth and frameRate come from the first ready state, which sets them before calling
        // here.
        displayModeHelper.switchMode(window, videoWidth, frameRate, this);
    }

    @Override
    public void setPreferredTracks(int audioId, int subtitleId) {
        // Only read when prepareSource builds the player, so this must come before setDataSource;
        // afterwards use selectAudioTrack or selectSubtitleTrack.
        preferredAudioIndex = audioId;
        preferredSubtitleIndex = subtitleId;
    }

    @Override
    public void selectAudioTrack(int index) {

        DefaultTrackSelector.Builder parametersBuilder = trackSelector.getSelectorParameters().buildUpon();
        if (tunnelingEnabled) {
            parametersBuilder.setTunnelingEnabled(true);
        }
        parametersBuilder.setPreferredRendererIndex(index);
        // Setting the language to null replaces any prefAudioLanguage applied in prepareSource.
        parametersBuilder.setPreferredAudioLanguage(null);
        trackSelector.setParameters(parametersBuilder.build());
        // Stored at once; updateTracks may overwrite it with the position the player actually
        // selected.
        selectedAudioIndex = index;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}

    @Override
    public int getAudioTrackCount() {
        return audioTracks.size();
    }

    @Override
    public void onRenderedFirstFrame() {}

    public void setSurfaceView(SurfaceView surfaceView) {}

    @Override
    public String getSelectedSubtitleName() {
        // -1 means subtitles off and is shown with the mp_disabled string; otherwise the 0-based
        // index is turned back into the 1-based form that getSubtitleTrackName expects.
        if (selectedSubtitleIndex == -1) {
            return context.getResources().getString(R.string.mp_disabled);
        }
        return getSubtitleTrackName(selectedSubtitleIndex+1);
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public int getSubtitleTrackCount() {
        return subtitleTracks.size();
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void toggleExternalAudio() {}

    public String getAudioTrackName(int index) {
        String result = "";
        try {
            // Negative indexes give an empty name; an index past the list throws inside the outer
            // try, which also yields an empty name.
            if (index < 0) {
                return "";
            }
            String name;
            Format trackInfo = audioTracks.get(index);
            if (trackInfo != null) {
                // A MIME type missing from MIME_NAMES gives the mp_unknown string, with no
                // language or label.
                name = DeviceMediaProfile.MIME_NAMES.get(trackInfo.sampleMimeType);
                if (name == null) {
                    return context.getResources().getString(R.string.mp_unknown);
                }
            } else {
                return "";
            }
            result = name;
            try {
                boolean langSet = (trackInfo.language != null) && !trackInfo.language.equals("");
                boolean labelSet = (trackInfo.label != null) && (!trackInfo.label.equals(""));
                if (langSet || labelSet) {
                    // Appends " (language, label)" with only the parts present, e.g. language "en"
                    // and label "Commentary" give "<name> (English, Commentary)" under an English
                    // default locale, and language alone gives "<name> (English)".
                    String bnd = "(";
                    if (langSet) {
                        bnd = bnd + new Locale(trackInfo.language).getDisplayLanguage();
                        if (labelSet) {
                            bnd = bnd + ", ";
                        }
                    }
                    if (labelSet && (trackInfo.label!=null) && !trackInfo.label.equals("")) {
                        bnd = bnd + trackInfo.label;
                    }
                    bnd = bnd + ")";
                    result = result + " " + bnd;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {}

        return result;
    }

    public boolean hasExternalSubtitles() {
        return false;
    }

    public int nextSubtitleTrack() {
        return 0;
    }

    public String getChapterName(int index) {
        return null;
    }

    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Always 0 here; buffered data is reported in ms by getBufferedPosition instead.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void play() {
        // Ignored until startPlayback has set prepared; an IllegalStateException from the player
        // is logged and leaves playing unchanged.
        if (prepared) {
            try {
                player.setPlayWhenReady(true);
                playing = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public int shiftAltAudioOffset(int delta) {
        return 0;
    }

    @Override
    public void onCues(List<com.google.android.exoplayer2.text.Cue> list) {
        Player.Listener.super.onCues(list);
        // subtitleView must have been set through setSubtitleView before the first cues arrive.
        subtitleView.setCues(list);
    }

    /**
     * Only ExoPlaybackException errors reach the listener, which must be set. The
     * message is "Exo2 ", then the kind, then the cause's message, e.g. "Exo2 Source: <cause>". An
     * unknown type keeps the error itself as the cause.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        if (error instanceof com.google.android.exoplayer2.ExoPlaybackException) {
            com.google.android.exoplayer2.ExoPlaybackException exoError = (com.google.android.exoplayer2.ExoPlaybackException)error;
            String totMsg = "Exo2 ";
            Exception e = exoError;
            // error type: 0 = source, 1 = renderer, 2 = unexpected, 3 = remote
            if (exoError.type == ExoPlaybackException.TYPE_RENDERER) {
                e = exoError.getRendererException();
                totMsg += "Renderer: ";
            } else if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
                totMsg += "Source: ";
                e = exoError.getSourceException();
            } else if (exoError.type == ExoPlaybackException.TYPE_REMOTE) {
                totMsg += "Remote: ";
                // Remote errors carry no separate cause, so the error's own message is used.
                e = exoError;
            } else if (exoError.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                totMsg += "Unexpected: ";
                e = exoError.getUnexpectedException();
            } else {
                totMsg += "Unknown: ";
            }
            totMsg += e.getMessage();
            listener.onError(new PlaybackError(totMsg));
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters value) {}

    /**
     * Set the surface, headers, forced subtitle, preferred tracks and start position first,
     * because prepareSource reads them only when it creates the player; a later call while a
     * player exists stores the URI but does not hand it to the player.
     */
    public void setDataSource(Uri mRTSPuri, String title) {
        uri = mRTSPuri;
        this.title = title;
        prepareSource(mRTSPuri);
    }

    @Override
    public void onVideoSizeChanged(com.google.android.exoplayer2.video.VideoSize size) {
        // Keeps the size current after later changes, while frame rate, codec and aspect ratio
        // stay as captured on the first ready state.
        videoWidth = size.width;
        videoHeight = size.height;
    }

    @Override
    public void onSurfaceSizeChanged(int i, int i1) {
        Player.Listener.super.onSurfaceSizeChanged(i, i1);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mp) {
        Player.Listener.super.onMediaMetadataChanged(mp);
    }

    @Override
    public void setHttpHeaders(String[] httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    @Override
    public void setStartPercent(int startPercent) {
        this.startPercent = startPercent;
    }

    private void prepareSource(Uri uri) {
        // Drops any deferred seek from a previous source.
        seekController.cancel();
        // The whole build runs only while no player exists; otherwise only startPlayback runs
        // below.
        if (player == null) {
            com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
            HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
            dataSourceFactory = () -> buildHttpDataSource(httpDataSourceFactory);

            DefaultTrackSelector.Builder parametersBuilder = new DefaultTrackSelector.Builder(context);
            if (tunnelingEnabled) {
                parametersBuilder.setTunnelingEnabled(true);
            }
            // An explicit audio index wins; without one the prefAudioLanguage preference is used,
            // and an empty value sets no language.
            if (preferredAudioIndex >= 0) {
                parametersBuilder.setPreferredRendererIndex(preferredAudioIndex);
            } else {
                parametersBuilder.setPreferredRendererIndex(-1);
                String prefLang = preferences.getString("prefAudioLanguage", "");
                if (!prefLang.isEmpty()) {
                    parametersBuilder.setPreferredAudioLanguage(prefLang);
                }
            }
            // preferredSubtitleIndex is 1-based here, e.g. 2 becomes track index 1; 0 or -1 falls
            // back to the prefSubLanguage preference.
            if (preferredSubtitleIndex > 0) {
                parametersBuilder.setPreferredTrackIndex(preferredSubtitleIndex-1);
            } else {
                parametersBuilder.setPreferredTrackIndex(-1);
                String prefLang = preferences.getString("prefSubLanguage", "");
                if (!prefLang.isEmpty()) {
                    parametersBuilder.setPreferredTextLanguage(prefLang);
                }
            }
            trackSelector = new DefaultTrackSelector(context);
            trackSelector.setParameters(parametersBuilder.build());
            // The URI must have a scheme. Only http and https get the header-adding dataSourceFactory
            // and the bandwidth meter; other schemes use the builder defaults.
            String proto = uri.getScheme().toLowerCase(Locale.ROOT);
            try {
                if (proto.equals("http") || proto.equals("https")) {
                    player = new ExoPlayer.Builder(context).setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).setBandwidthMeter(bandwidthMeter).setTrackSelector(trackSelector).build();
                } else {
                    player = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.setMediaItem(mediaItem(uri));
            player.prepare();
            // From here on this object receives the player's events; release removes it.
            player.addListener(this);
            player.setVideoSurface(surface);
            preparing = true;
        }
        if (preparing) {
            preparing = false;
        }
        // Runs on every call, so prepared and playing are set right after prepare, before any
        // ready state.
        startPlayback();
    }

    @Override
    public void setForcedSubtitle(String path) { forcedSubtitle = path; }

    @Override
    public void setContentType(String contentType) {  }

    /** An external subtitle file (SRT) to play with the media, a path or a URL; null for none. */
    private String forcedSubtitle;

    /** The media item of the URI, with the external subtitle file as a text track. */
    private MediaItem mediaItem(Uri uri) {
        if (forcedSubtitle == null) {
            return MediaItem.fromUri(uri);
        }
        // A value containing "://" is parsed as a URI and anything else as a file path, e.g.
        // "/data/sub/movie.srt" becomes a file URI labelled "movie.srt" from its last path
        // segment; the MIME type is SubRip whatever the extension.
        Uri srt = forcedSubtitle.contains("://") ? Uri.parse(forcedSubtitle) : Uri.fromFile(new java.io.File(forcedSubtitle));
        MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(srt)
                .setMimeType(MimeTypes.APPLICATION_SUBRIP).setLabel(srt.getLastPathSegment()).build();
        return new MediaItem.Builder().setUri(uri)
                .setSubtitleConfigurations(java.util.Collections.singletonList(subtitle)).build();
    }

    public float getAspectRatio() {
        // 0 until the first ready state, where onPlayerStateChanged derives it from the video
        // format.
        return aspectRatio;
    }

    @Override
    public int shiftSubtitleOffset(int delta) {
        return 0;
    }

    public boolean hasSubtitles() {
        return (subtitleTracks.size() > 0);
    }

    public void pause() {
        // Like play, this does nothing until prepared.
        if (prepared) {
            try {
                player.setPlayWhenReady(false);
                playing = false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void selectSubtitleTrack(int index) {

        // index is 1-based, e.g. 3 selects list position 2; 0 or any negative index turns
        // subtitles off.
        int actualIndex = index-1;
        if (actualIndex < 0) {
            actualIndex = -1;
        }
        DefaultTrackSelector.Builder parametersBuilder = trackSelector.getSelectorParameters().buildUpon();
        // Off is passed to the selector as -2, distinct from the -1 that prepareSource uses for no
        // explicit choice.
        parametersBuilder.setPreferredTrackIndex(actualIndex >= 0 ? actualIndex : -2);
        // Replaces any prefSubLanguage set in prepareSource.
        parametersBuilder.setPreferredTextLanguage(null);
        trackSelector.setParameters(parametersBuilder.build());
        selectedSubtitleIndex = actualIndex;
    }

    public String getSubtitleTrackName(int index) {
        String result = "";
        try {
            if (index <= 0) {
                return "";
            }
            final Format trackInfo = subtitleTracks.get(index-1);
            if (trackInfo != null) {
                String name = DeviceMediaProfile.MIME_NAMES.get(trackInfo.sampleMimeType);
                if (name == null) {
                    return context.getResources().getString(R.string.mp_unknown);
                }
                result = name;
                try {
                    boolean langSet = (trackInfo.language != null) && !trackInfo.language.equals("");
                    boolean labelSet = (trackInfo.label != null) && (!trackInfo.label.equals(""));
                    if (langSet || labelSet) {
                        String bnd = "(";
                        if (langSet) {
                            bnd = bnd + new Locale(trackInfo.language).getDisplayLanguage();
                            if (labelSet) bnd = bnd + ", ";
                        }
                        if (labelSet  && (trackInfo.label!=null) && !trackInfo.label.equals("")) {
                            bnd = bnd + trackInfo.label;
                        }
                        bnd = bnd + ")";
                        result = result + " " + bnd;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                return "";
            }
        } catch (Exception e) {}
        return result;
    }

    @Override
    public boolean isExternalAudioActive() {
        return false;
    }

    public String getVideoInfo() {
        try {
            // videoCodec is the MIME type captured on the first ready state; a type not in
            // MIME_NAMES gives mp_unknown.
            String mime = DeviceMediaProfile.MIME_NAMES.get(videoCodec);
            if (mime == null) {
                return context.getResources().getString(R.string.mp_unknown);
            }
            String videoDesc = mime;
            // Builds e.g. "<name>, 1920x1080 @23.976fps"; an empty name becomes mp_unknown, and
            // the frame rate is added only when positive.
            if (videoDesc.length() > 0) {
                videoDesc += ", " + videoWidth + "x" + videoHeight;
            } else {
                videoDesc = context.getResources().getString(R.string.mp_unknown);
            }
            if (frameRate > 0) {
                videoDesc += " @" + frameRate + "fps";
            }
            return videoDesc;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean isAudioOnly() {
        return audioOnly;
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {}

    @Override
    public void setExternalAudio(String url) {}

    @Override
    public void setSubtitleCharset(String charset) {}

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 3 = ready, 4 = ended
        switch (playbackState) {
            case Player.STATE_ENDED:
                listener.onEnded();
                break;
            case Player.STATE_READY:
                // Only the first ready state is handled; returning to ready after buffering does
                // not reread the formats.
                if (!ready) {
                    Format ai = player.getAudioFormat();
                    if (ai != null) {
                        audioCodec = ai.sampleMimeType;
                    }
                    Format vi = player.getVideoFormat();
                    if (vi != null) {
                        // Non-positive sizes are stored as 0; with both at 0 the media is marked
                        // audio-only below.
                        videoWidth = vi.width > 0 ? vi.width : 0;
                        videoHeight = vi.height > 0 ? vi.height : 0;
                        // Width/height is scaled by the pixel aspect ratio when one is given, e.g.
                        // 720x576 with ratio 1.4222 gives 1.25 * 1.4222 ≈ 1.778.
                        aspectRatio = vi.pixelWidthHeightRatio > 0 ? (((float) videoWidth / (float) videoHeight) * vi.pixelWidthHeightRatio) : ((float) videoWidth / (float) videoHeight);
                        frameRate = vi.frameRate;
                        Log.i(TAG, "FPS: " + vi.frameRate + " ASPECT: " + aspectRatio);
                        videoCodec = vi.sampleMimeType;
                    } else {
                        aspectRatio = 0;
                        videoWidth = 0;
                        videoHeight = 0;
                    }
                    if ((videoWidth == 0) && (videoHeight == 0)) {
                        audioOnly = true;
                    } else {
                        audioOnly = false;
                    }
                    // Runs for audio-only media too; the switch's completion is what starts
                    // playback, through notifyStarted.
                    startDisplayModeSwitch();
                    ready = true;
                    // Runs after ready is set; values of 100 or more were already applied when the
                    // source was set.
                    if (startPercent > 0 && startPercent < 100) startPlayback();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int shuffleModeEnabled) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(shuffleModeEnabled);
    }

    @Override
    public boolean isPlaying() {
        // Returns the flag kept by play, pause, togglePlayPause, stop and startPlayback rather
        // than the player's state; start does not change it.
        if (player != null && prepared) {
            try {
                return playing;
            } catch (IllegalStateException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onTracksChanged(Tracks trackGroups) {
        // Ignores the Tracks argument and reads the player's current groups and selections
        // instead.
        updateTracks(player.getCurrentTrackGroups(), player.getCurrentTrackSelections());
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onMetadata(com.google.android.exoplayer2.metadata.Metadata mediaMetadata) {
        Player.Listener.super.onMetadata(mediaMetadata);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        Player.Listener.super.onLoadingChanged(loading);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, playbackState);
    }

    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo e) {
        Player.Listener.super.onDeviceInfoChanged(e);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onDeviceVolumeChanged(int events, boolean playWhenReady) {
        Player.Listener.super.onDeviceVolumeChanged(events, playWhenReady);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    public void onPlayerErrorChanged(PlaybackException playbackException) {
        Player.Listener.super.onPlayerErrorChanged(playbackException);
    }

    /**
     * Rebuilds the three track lists in two passes. The first finds the selected group and track
     * index for each type; the second adds one entry per non-empty group. A selected index changes
     * only when a listed entry matches the selection, otherwise the old value stays. The listener
     * is told even if the scan throws.
     */
    // 2.19.1 reports tracks through onTracksChanged(Tracks), which calls this
    public void updateTracks(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.i(TAG, "Tracks changed");
        try {
            int i, j;
            Format format;
            TrackGroup vGroups = null,
                    aGroups = null,
                    sGroups = null;
            int vTrack = -1,
                    aTrack = -1,
                    sTrack = -1;

            // Cleared first, so a failure part-way leaves the lists partly filled while the
            // listener is still notified.
            videoTracks.clear();
            audioTracks.clear();
            subtitleTracks.clear();

            int index;
            Log.e(TAG, "Selections: " + trackSelections.length);

            // track type: 1 = audio, 2 = video, 3 = text
            for (i=0; i<trackSelections.length; i++) {
                index = i;
                Log.e(TAG, "Selection: " + index);
                // When a selection has several formats of one type, the last one's group and index
                // are kept.
                com.google.android.exoplayer2.trackselection.TrackSelection selection = trackSelections.get(i);
                if (selection != null) {
                    for (j = 0; j < selection.length(); j++) {
                        format = selection.getFormat(j);
                        int h = MimeTypes.getTrackType(format.sampleMimeType);
                        switch (h) {
                            case C.TRACK_TYPE_AUDIO:
                                aGroups = selection.getTrackGroup();
                                aTrack = selection.getIndexInTrackGroup(j);
                                break;
                            case C.TRACK_TYPE_VIDEO:
                                vGroups = selection.getTrackGroup();
                                vTrack = selection.getIndexInTrackGroup(j);
                                break;
                            case C.TRACK_TYPE_TEXT:
                                sGroups = selection.getTrackGroup();
                                sTrack = selection.getIndexInTrackGroup(j);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            for (i = 0; i < trackGroups.length; i++) {
                TrackGroup groups = trackGroups.get(i);
                Log.d(TAG, "Group: " + groups.length);
                // Only format 0 of each group is listed, so a selection at another index never
                // matches, e.g. an audio selection at index 1 leaves selectedAudioIndex as it was.
                for (j = 0; j < (groups.length>0 ? 1 : 0); j++) {
                    Log.d(TAG, "Track: " + groups.getFormat(j).toString());
                    format = groups.getFormat(j);
                    // Formats whose MIME type maps to none of audio, video or text are not listed.
                    int h = MimeTypes.getTrackType(format.sampleMimeType);
                    switch (h) {
                        case C.TRACK_TYPE_VIDEO:
                            if (groups.equals(vGroups) && j == vTrack) {
                                // The list size before adding is the position this entry is about
                                // to take.
                                selectedVideoIndex = videoTracks.size();
                            }
                            videoTracks.add(format);
                            break;
                        case C.TRACK_TYPE_AUDIO:
                            if (groups.equals(aGroups) && j == aTrack) {
                                selectedAudioIndex = audioTracks.size();
                            }
                            audioTracks.add(format);
                            break;
                        case C.TRACK_TYPE_TEXT:
                            if (groups.equals(sGroups) && j == sTrack) {
                                selectedSubtitleIndex = subtitleTracks.size();
                            }
                            subtitleTracks.add(format);
                            break;
                    }
                }
            }
            Log.d(TAG, "Selected video: " + selectedVideoIndex + " out of " + videoTracks.size());
            Log.d(TAG, "Selected audio: " + selectedAudioIndex + " out of " + audioTracks.size());
            Log.d(TAG, "Selected subtitle: " + selectedSubtitleIndex + " out of " + subtitleTracks.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onTracksChanged();
        }
    }

    @Override
    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    public void setPlaybackSpeed(float speed) {
        // Ignored before the player exists, so a speed set before setDataSource is lost.
        if (player != null) {
            PlaybackParameters par = new PlaybackParameters(speed);
            player.setPlaybackParameters(par);
        }
    }

    public int previousChapter() {
        return 0;
    }

    @Override
    public void start() {
        // Unlike play, this does not set playing, so isPlaying and togglePlayPause do not reflect
        // it.
        if (player != null && prepared) {
            try {
                player.setPlayWhenReady(true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setSubtitleView(SubtitleView subtitleView) {
        this.subtitleView = subtitleView;
        // Made visible here; onCues writes to this view.
        subtitleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void release() {
        // released is set first, so isReleased reports true even if releasing the player throws,
        // e.g. when it was never created; the display helper is released in its own try so that
        // such a failure does not skip it.
        synchronized (this) {
            try {
                released = true;
                player.removeListener(this);
                player.release();
                player = null;
                prepared = false;
                playing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (displayModeHelper != null) {
                    displayModeHelper.release();
                    displayModeHelper = null;
                }
            } catch (Exception e){}
        }
    }

    @Override
    public boolean isSpeedSupported() {
        return true;
    }

    @Override
    public int nextChapter() {
        return 0;
    }

    @Override
    public int getSubtitleIndex() {
        // Converts the internal 0-based index to the 1-based public form, or -1 when off.
        if (selectedSubtitleIndex < 0) {
            return -1;
        }
        return selectedSubtitleIndex+1;
    }

    @Override
    public int getSelectedAudioIndex() {
        return selectedAudioIndex;
    }

    @Override
    public void seekTo(int msec) {
        // Nothing happens before prepared or after release; otherwise the target waits in the
        // SleepTimer until onTimeout applies it.
        if (player != null && prepared) {
            seekController.start(msec);
        }
    }

    @Override
    public void onTimeout(long position) {
        try {
            if ((player!=null) && prepared) {
                // The position is narrowed to int, which covers positions up to about 24.8 days.
                player.seekTo((int)position);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCurrentPosition() {
        if (player != null && prepared) {
            try {
                // While a deferred seek is active, this reports the SleepTimer's position instead
                // of the player's; onPositionUpdate is an empty hook that receives each result.
                int res = (int)(seekController.isActive() ?
                        seekController.getPosition()
                        : player.getCurrentPosition());
                onPositionUpdate(res);
                return res;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return 0;
            }
        } else return 0;
    }

    @Override
    public int getDuration() {
        // -1 before prepared or after release; the long duration is cast to int.
        if (player != null && prepared) {
            try {
                return (int)player.getDuration();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return -1;
            }
        } else return -1;
    }

    @Override
    public int getBufferedPosition() {
        if (player != null) {
            // Unlike the other getters, this does not wait for prepared.
            return (int) player.getBufferedPosition();
        }
        return 0;
    }

    @Override
    public boolean togglePlayPause() {
        // Returns the new state; before prepared it returns playing unchanged.
        if (prepared) {
            try {
                if (playing) {
                    player.setPlayWhenReady(false);
                } else {
                    player.setPlayWhenReady(true);
                }
                playing = !playing;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return playing;

    }

    @Override
    public void seekToPosition(int msec, boolean instant) {
        // Non-instant requests take the deferred path in seekTo.
        if (!instant) {
            seekTo(msec);
            return;
        }
        if (player != null && prepared) {
            player.seekTo(msec);
        }
        // Also cancels any pending deferred seek, so a later timeout cannot move the position
        // back; this runs even when no seek was made.
        seekController.cancel();
    }
}
