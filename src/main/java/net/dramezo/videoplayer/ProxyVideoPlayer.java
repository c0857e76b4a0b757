/*
 * Plays one media item at a time: setDataSource binds MediaProxyService once, and openMedia then
 * chooses between the media's own URL and the service's loopback stream, opens that in a new
 * MediaEnginePlayer on a worker thread, and in parallel searches for a sibling SRT file. Once the
 * engine is open, the title is taken from its tags and the display mode is switched; the
 * DisplayModeHelper callback leads to prepareTracks, which builds renderers on exoPlayer and
 * starts playback and a chapter source. ExoPlayer and MkvSession callbacks then supply the video
 * size, the one-time start seek and the embedded subtitle tracks. Callers polling
 * getCurrentPosition drive subtitle cue updates, playback reports to the service and broadcast,
 * and chapter position updates.
 */
package net.dramezo.videoplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import app.display.DisplayModeHelper;
import app.matroska2.ExtendedSubtitleParser;
import app.matroska2.MkvSession;
import app.matroska2.StreamInfo;
import app.mediaengine.MediaEnginePlayer;
import app.stream2.DataSource;
import app.stream2.StreamFactory;
import app.subtitle.SrtParser;
import app.subtitle.SubtitleList;
import app.subtitle.SubtitleParser;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;

import com.google.android.exoplayer2.ui.SubtitleView;

import diagnostics.FileUrls;

import java.util.Locale;

import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.R;

/**
 * Opens media either directly or through the local stream of MediaProxyService, plays it with
 * MediaEnginePlayer renderers on exoPlayer, and adds SRT or embedded subtitles and chapter
 * stepping.
 */
public class ProxyVideoPlayer implements MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener, ExoPlayer.Listener, MkvSession.MkvListener, VideoPlayerApi, SleepTimer.TimeoutListener, DisplayModeHelper.Callback {

    private Context context = null;
    private SharedPreferences preferences = null;
    /**
     * Set by release and checked by prepareTracks, so a display mode callback that arrives after
     * release builds nothing.
     */
    private boolean released = false;
    /**
     * Non-null only while the binding is connected; reportPlayback and release check it before
     * use.
     */
    private MediaProxyService proxyService;
    private ServiceConnection serviceConnection = null;
    private ExoPlayer exoPlayer = null;
    /**
     * Created in startPlayback for each media; it is both the listener source for onStreamInfo and
     * the chapter list read by the chapter methods.
     */
    private MkvSession chapterSource = null;
    private Uri mediaUri = null;
    /**
     * True from startPlayback until release; seek, play, pause, position and duration calls do
     * nothing or return defaults while it is false.
     */
    private boolean prepared = false;
    /**
     * The requested play state kept by this class, flipped by play, pause, stop and
     * togglePlayPause, not read back from exoPlayer.
     */
    private boolean playing = false;
    private String title = "";
    private VideoPlayerApi.VideoPlayerListener listener;
    /**
     * Set by setStartPercent and applied once on the media's first ready state: 0 means no seek, 1
     * to 99 a percentage of the duration, 100 or more a position passed straight to seekTo.
     */
    private int startPosition = 0;
	private boolean hasNoVideoSize = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private float aspectRatio = 0f;
    private float frameRate = 0f;
    private boolean statusFlag = false;
    /**
     * Cleared when a new media has opened and set on its first ready state, so onStarted and the
     * start seek run once per media.
     */
    private boolean seekApplied = false;
    private String[] requestHeaders = null;
    /**
     * A locator from setForcedSubtitle; when set it replaces the SRT locator derived from the
     * media URI.
     */
    private String subtitleOverride = null;
    /**
     * The list updateSubtitleCue searches: externalSubtitles, one embedded track's list, or null
     * when subtitles are off.
     */
    private SubtitleList activeSubtitles = null;
    /**
     * Subtitle selection code shared by all subtitle methods: -1 is off, 0 is the external SRT,
     * and n of 1 or more is embedded track n-1 of mediaInfo.subtitleTracks.
     */
    private int subtitleIndex = -1;
    private SubtitleList externalSubtitles = null;
    /**
     * The last cue array passed to the listener, kept only to detect when the visible lines
     * change.
     */
    private SubtitleList.Line[] subtitleCues = null;
    private String subtitleCharset = null;
    /**
     * Offset added to the playback position before cue lookup; it accumulates through
     * shiftSubtitleOffset and is not reset by openMedia.
     */
    private int subtitleDelay = 0;
    /**
     * Filled by onStreamInfo from the chapter source and cleared by openMedia, so embedded tracks
     * are unknown until the new media reports them.
     */
    private StreamInfo mediaInfo = null;
    /**
     * Passed to DisplayModeHelper when switching the display mode; setWindow must be called before
     * media opens.
     */
    private android.view.Window window;

    /**
     * The default preferences are read later for the "nolocalproxy" switch when choosing the
     * engine's source.
     */
    public ProxyVideoPlayer(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; media is opened only from onServiceConnected,
     * so the first setDataSource returns before anything opens. The non-null serviceConnection
     * afterwards tells setDataSource to call openMedia directly.
     */
    private void bindProxyService() {
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                proxyService = ((MediaProxyService.LocalBinder)binder).getService();
                // A config with blank label and zero values is pushed before the first media
                // opens, the same reset release performs.
                MediaProxyService.ProxyConfig cfg = proxyService.new ProxyConfig();
                cfg.label = "";
                cfg.timeout = 0;
                cfg.port = 0;
                proxyService.setConfig(cfg);
                openMedia();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; serviceConnection stays set, so later
                // setDataSource calls still skip binding.
                proxyService = null;
                Log.d("MPProxy", "SERVICE DISCONNECTED!");
            }
        };
        context.bindService(new Intent(context, MediaProxyService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }
    /**
     * Returns the index of the last chapter starting at or before position, or -1 with no chapters
     * or before the first. With chapters at 0, 60000 and 120000, position 90000 stops at i = 2 and
     * returns 1; position 200000 passes the loop and returns 2.
     */
    private int findChapterIndex(int position) {
        if(chapterSource == null)return(-1);
        StreamInfo stats = chapterSource.getStreamInfo();
        if(stats.chapters == null || stats.chapters.length == 0)return(-1);
        for(int i = 0; i < stats.chapters.length; i++) {
            if(stats.chapters[i].startTime > position) {
                return(i - 1);
            }
        }
        return(stats.chapters.length - 1);
    }
    private void openMedia() {
        // A deferred seek still pending from the previous media is dropped so it cannot land in
        // the new one.
        seekHelper.cancel();
        String proxyUrl = "";
        try {
            // Subtitle state is reset here; external subtitles come back from the background SRT
            // task and embedded ones through onStreamInfo.
            activeSubtitles = null;
            externalSubtitles = null;
            mediaInfo = null;
            subtitleIndex = -1;
            // A URI with no scheme is treated as a local path and turned into a file URL, so the
            // scheme checks below see it.
            if (mediaUri.getScheme() == null) mediaUri = Uri.parse(FileUrls.toFileUrl(mediaUri.toString()));
            Log.e("MPProxy", "Check direct: " + mediaUri.toString());
            // isBDISO is true when the URI ends with "_0.IFO" or has it just before a query; such
            // URIs go through the proxy branch whatever their scheme.
            boolean isBDISO = mediaUri.toString().length() > 6 && (mediaUri.toString().substring(mediaUri.toString().length() - 6).equals("_0.IFO") || mediaUri.toString().contains("_0.IFO?"));
            // Only these schemes are opened directly by the engine; any other scheme goes to the
            // proxy branch.
            if (!isBDISO && (mediaUri.getScheme().equals("smb") ||
                    mediaUri.getScheme().equals("nfs") ||
                    mediaUri.getScheme().equals("http") ||
                    mediaUri.getScheme().equals("https") ||
                    mediaUri.getScheme().equals("upnp") ||
                    mediaUri.getScheme().equals("dav") ||
                    mediaUri.getScheme().equals("davs") ||
                    mediaUri.getScheme().equals("file") ||
                    mediaUri.getScheme().equals("content"))) {

                Log.d("MPProxy", "Opening direct url: " + mediaUri.toString());
                // The SRT search runs on the thread pool in parallel with the engine open, and
                // writes the subtitle fields from that worker thread.
                new AsyncTask<String, String, Integer>() {
                    @Override
                    protected Integer doInBackground(String... params) {
                        // The sibling SRT is found by swapping the extension and keeping the
                        // query: "dir/movie.mkv?x=1" becomes "dir/movie.srt?x=1". A '?' at the
                        // first or last position stays part of the path. A locator set through
                        // setForcedSubtitle is used verbatim instead.
                        String locator = (subtitleOverride != null) ? subtitleOverride : params[0];
                        if (subtitleOverride == null) {
                            String locationParams = "";
                            int paramSeparator = locator.indexOf('?');
                            if (paramSeparator > 0 && paramSeparator < locator.length() - 1) {
                                locationParams = "?" + locator.substring(paramSeparator + 1);
                                locator = locator.substring(0, paramSeparator);
                            }
                            paramSeparator = locator.lastIndexOf('.');
                            // A locator with no dot after its first character yields no SRT search
                            // at all.
                            if (paramSeparator <= 0) return null;
                            locator = locator.substring(0, paramSeparator) + ".srt" + locationParams;
                        }
                        Log.d("MPProxy", "Try to open subtitle: " + locator);
                        DataSource source = StreamFactory.openLocation(locator);
                        if (source != null) {
                            SubtitleParser parser = new SrtParser();
                            // The charset from setSubtitleCharset applies only if set before
                            // openMedia runs; otherwise the parser's own default is used.
                            if (subtitleCharset != null) parser.setEncoding(subtitleCharset);
                            SubtitleList list = parser.parse(source);
                            // An unreadable or empty file leaves externalSubtitles null; a parsed
                            // list becomes the active selection at index 0.
                            if (list != null && list.size() > 0) {
                                Log.d("MPProxy", "SRT subtitle opened:" + locator);
                                externalSubtitles = list;
                                activeSubtitles = externalSubtitles;
                                subtitleIndex = 0;
                            }
                        } else {
                            Log.d("MPProxy", "External subtitles not found");
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaUri.toString());
                proxyUrl = mediaUri.toString().replace("upnp://", "http://");

            } else {
                Log.d("MPProxy", "Opening over proxy: " + mediaUri.toString());
                // The service is given the media URI before the engine reads the service's stream.
                proxyService.updateCache(mediaUri.toString());
                // Same derivation as the direct branch, except that with no usable dot ".srt" is
                // appended to the query-stripped locator, so "share/movie?x=1" becomes
                // "share/movie.srt". This task uses AsyncTask's default serial executor.
                new AsyncTask<String, String, Integer>() {
                    @Override
                    protected Integer doInBackground(String... params) {
                        String locator = (subtitleOverride != null) ? subtitleOverride : params[0];
                        if(subtitleOverride == null) {
                            String locationParams = "";
                            int paramSeparator = locator.indexOf('?');
                            if (paramSeparator > 0 && paramSeparator < locator.length() - 1) {
                                locationParams = "?" + locator.substring(paramSeparator + 1);
                                locator = locator.substring(0, paramSeparator);
                            }
                            paramSeparator = locator.lastIndexOf('.');
                            if (paramSeparator > 0) {
                                locator = locator.substring(0, paramSeparator) + ".srt" + locationParams;
                            } else {
                                locator = locator + ".srt";
                            }
                        }
                        Log.d("MPProxy", "Try to open subtitle: " + locator);
                        DataSource source = StreamFactory.openLocation(locator);
                        if (source != null) {
                            SubtitleParser parser = new SrtParser();
                            if (subtitleCharset != null) parser.setEncoding(subtitleCharset);
                            SubtitleList list = parser.parse(source);
                            if (list != null && list.size() > 0) {
                                Log.d("MPProxy", "SRT subtitle opened:" + locator);
                                externalSubtitles = list;
                                activeSubtitles = externalSubtitles;
                                subtitleIndex = 0;
                            }
                        } else {
                            Log.d("MPProxy", "External subtitles not found");
                        }
                        return null;
                    }
                }.execute(mediaUri.toString());
                // In this branch the engine reads the fixed loopback stream URL of the service
                // instead of the media URI.
                proxyUrl = "http://127.0.0.1:8087/stream/";

            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Log.d("MPProxy", "Prepare...");
        // A final copy is needed so the anonymous task can pass the URL chosen above.
        final String proxyUrlCopy = proxyUrl;
        new AsyncTask<String, Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    Uri source = null;
                    // With "nolocalproxy" on, file media are opened by their own URI; this only
                    // changes the result for file URIs that the isBDISO test sent to the proxy
                    // branch.
                    if(preferences.getBoolean("nolocalproxy", false) &&
                            (mediaUri.getScheme() == null || mediaUri.getScheme().equals("file"))) {
                        Log.d("MPProxy", "Set local source: " + mediaUri.toString());
                        source = mediaUri;
                    } else {
                        source = Uri.parse(params[0]);
                    }
                    // The previous media's playback stops before its engine is closed.
                    if(engine != null) {
                        stop();
                        engine.close();
                    }
                    engine = new MediaEnginePlayer(context, false);
                    // A failed open returns FALSE, which onPostExecute reports through
                    // listener.onError.
                    if(!engine.open(source.toString(), requestHeaders)) {
                        return Boolean.FALSE;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On success the chain continues with the display mode switch, whose callback
                // onDisplayModeSwitched calls prepareTracks.
                if(result == false) {
                    Log.e("MPProxy", "Can't open media!");
                    listener.onError(new PlaybackError("Engine failed to open media"));
                } else {
                    // The new media gets its own start seek and onStarted; ready states of the
                    // previous one, posted before this, have run.
                    seekApplied = false;
                    updateTitleFromTags();
                    startDisplayModeSwitch();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, proxyUrlCopy);
    }
    /**
     * ProxyConfig fields carry playback state here: label holds the URI, port the duration,
     * timeout the position and enabled the paused flag; the same values go into the broadcast
     * extras. It runs on every getCurrentPosition poll and on pause, and does nothing without a
     * connected service.
     */
    private void reportPlayback(int position) {
        if(proxyService != null) {
            MediaProxyService.ProxyConfig cfg = proxyService.new ProxyConfig();
            cfg.label = mediaUri.toString();
            cfg.port = (int)exoPlayer.getDuration();
            cfg.timeout = position;
            cfg.enabled = !playing;
            proxyService.setConfig(cfg);
            Intent action = new Intent();
            action.setAction("net.dramezo.airplay.action.AIRPLAY_REPORT");
            action.putExtra("url", cfg.label);
            action.putExtra("dur", cfg.port);
            action.putExtra("pos", cfg.timeout);
            action.putExtra("paus", cfg.enabled);
            context.sendBroadcast(action);
        }
    }

    /**
     * Unbind errors are only logged; serviceConnection is cleared either way, so the next
     * setDataSource binds again.
     */
    private void unbindProxyService() {
        if(serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        serviceConnection = null;
    }

    /**
     * Empty tags count as missing. Artist "A" with title "T" gives "A - T"; only one of them gives
     * that one; neither leaves the title from setDataSource. A non-empty title given to
     * setDataSource skips this.
     */
    private void updateTitleFromTags() {
        if(!forceTitle) {
            String artist = engine.getTrackMetadata(-1, "artist");
            if (artist != null && artist.length() == 0) artist = null;
            String mtitle = engine.getTrackMetadata(-1, "title");
            if (mtitle != null && mtitle.length() == 0) mtitle = null;
            if (artist != null && mtitle != null) {
                title = artist + " - " + mtitle;
            } else {
                if (artist == null) {
                    if (mtitle != null) {
                        title = mtitle;
                    }
                } else {
                    title = artist;
                }
            }
            Log.i("MPProxy", "force: " + title);
        }
    }
    @Override
    public void setSurface(Surface surface) {
        Log.d("MPProxy", "Setting Surface");
        // The surface is only stored; startPlayback sends it to the video renderer, so it must be
        // set before prepareTracks runs.
        videoSurface = surface;
    }

    @Override
    public String getSelectedAudioName() {
        // Builds "name, layout (language, title)", with the language code upper-cased and turned
        // into a display name by Locale; a missing name gives the unknown string, and any
        // exception gives "".
        try {
            String trackInfo = engine.getCurrentAudioName();
            if (trackInfo == null) {
                trackInfo = context.getResources().getString(R.string.mp_unknown);
            } else {
                trackInfo += ", " + engine.getCurrentAudioLayout();
                String language = engine.getCurrentAudioLanguage().toUpperCase();
                try {
                    language = new Locale(language).getDisplayLanguage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                trackInfo += " (" + language;
                String descr = engine.getAudioMetadata(engine.getCurrentAudioListIndex(), "title");
                if (descr != null && !descr.equals(""))
                    trackInfo += ", " + descr;
                trackInfo += ")";
            }
            return trackInfo;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void stop() {
        if(exoPlayer != null) {
            try {
                exoPlayer.stop();
            } catch (Exception ignored) {}
        }
        playing = false;
    }

    /**
     * Runs on the prepareTracks worker thread after exoPlayer.prepare; message 1 is
     * MediaCodecVideoTrackRenderer's set-surface message.
     */
    public void startPlayback() {
        exoPlayer.sendMessage(videoRenderer, 1, videoSurface);
        prepared = true;
        playing = true;
        // Each call creates a new chapter source whose listener callbacks come back to this
        // object. The previous media's source is closed first.
        if(chapterSource != null) chapterSource.close();
        chapterSource = new ExtendedSubtitleParser(engine);
        chapterSource.setListener(this);
        chapterSource.start();
        Log.d("MPProxy", "Play...");
    }

    @Override
    public String getTitle() {
        return title;
    }
    void startDisplayModeSwitch() {
        // The switch uses the video width and frame rate from the freshly opened engine; its
        // callback onDisplayModeSwitched continues the open sequence.
        DisplayModeHelper displayModeSwitcher = new DisplayModeHelper(context);
        displayModeSwitcher.switchMode(window, engine.getVideoWidth(), engine.getVideoFrameRate(), this);
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // A null view is only logged and the earlier subtitle surface is kept. A translucent
        // format lets the subtitle layer show the video beneath it; the surface must be set before
        // prepareTracks hands it to the engine.
        if(surfaceView == null) {
            Log.i("MPProxy", "Remove subtitle surface");
        } else {
            surfaceView.setVisibility(View.VISIBLE);
            surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            subtitleSurface = surfaceView.getHolder().getSurface();
        }

    }

    @Override
    public String getSelectedSubtitleName() {
        String trackInfo = "";
        if(subtitleIndex == -1) {
            trackInfo = context.getResources().getString(R.string.mp_disabled);
        } else {
            if (subtitleIndex == 0) {
                trackInfo = context.getResources().getString(R.string.mp_ext_srt);
            } else {
                try {
                    trackInfo = mediaInfo.subtitleTracks[subtitleIndex - 1].name + " (";
                    String language = mediaInfo.subtitleTracks[subtitleIndex - 1].language.toUpperCase();
                    try {
                        language = new Locale(language).getDisplayLanguage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    trackInfo += language;
                    String descr = mediaInfo.subtitleTracks[subtitleIndex - 1].title;
                    if (descr != null && !descr.equals(""))
                        trackInfo += ", " + descr;
                    trackInfo += ")";
                } catch (Exception ignored) {
                }
            }
        }
        return trackInfo;
    }

    @Override
    public void setWindow(android.view.Window window) {
        this.window = window;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public int getSubtitleTrackCount() {
        // The external SRT counts as one track plus each embedded one, so an SRT with two embedded
        // tracks gives 3.
        int result = (externalSubtitles != null) ? 1 : 0;
        if(mediaInfo != null && mediaInfo.subtitleTracks.length > 0) {
            result += mediaInfo.subtitleTracks.length;
        }
        return result;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Created on the thread constructing this player and bound to its looper; video renderer
     * events are posted to it, so construction needs a thread with a looper.
     */
    Handler handler = new Handler();
    TrackRenderer videoRenderer;
    TrackRenderer audioRenderer;
    SampleSource selectedTracks;
    Surface videoSurface = null;
    Surface subtitleSurface = null;
    boolean forceTitle = false;
    MediaEnginePlayer engine;
    /**
     * Holds a deferred seek: seekTo starts it, onTimeout performs the seek, and getCurrentPosition
     * reports its target while it is active.
     */
    SleepTimer seekHelper = new SleepTimer(this);

    /**
     * exoPlayer is created once with room for four renderers and reused for later media; renderer
     * setup and prepare run on a background task.
     */
    void prepareTracks() {
        if(released)return;
        if(exoPlayer == null) {
            Log.d("MPProxy", "Creating new exoplayer");
            exoPlayer = ExoPlayer.Factory.newInstance(4);
            exoPlayer.addListener(this);
        }
        new AsyncTask<Boolean, Boolean, Boolean> () {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                Log.i("MPProxy", "Need subtitle surface: " + (subtitleSurface == null? "no have" : "have"));
                // The subtitle surface is handed to the engine before its sample source is built.
                engine.setSubtitleSurface(subtitleSurface);
                selectedTracks = engine.createSampleSource(false);
                SampleSource tracks = selectedTracks;
                // With no usable tracks the engine is closed and the failure reaches
                // listener.onError from onPostExecute.
                if(tracks == null) {
                    Log.e("MPProxy", "No compatible media tracks.");
                    engine.close();
                    return Boolean.FALSE;
                }
                audioRenderer = engine.createAudioRenderer(tracks, false);
                videoRenderer = engine.createVideoRenderer(selectedTracks, handler, ProxyVideoPlayer.this, 0);
                // When audio exists it is renderer 0, which is the renderer selectAudioTrack
                // addresses with setSelectedTrack(0, index).
                if(audioRenderer == null) {
                    exoPlayer.prepare(videoRenderer);
                } else {
                    exoPlayer.prepare(audioRenderer, videoRenderer);
                }
                if(engine.getCurrentAudioListIndex() > 0) {
                    exoPlayer.setSelectedTrack(0, 1);
                }
                // Play is requested at once; the listener's onStarted follows on the first ready
                // state.
                exoPlayer.setPlayWhenReady(true);
                startPlayback();
                return Boolean.TRUE;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if(result == false) {
                    listener.onError(new PlaybackError("No compatible media tracks found."));
                }
            }
        }.execute(Boolean.TRUE);
    }
    @Override
    public boolean onStreamInfo(StreamInfo info) {
        mediaInfo = info;
        if(!info.title.equals("")) {
            title = info.title + " (" + title + ")";
        }
        if(info.subtitleTracks.length > 0) {
            for(int i = 0; i < mediaInfo.subtitleTracks.length; i++) {
                if(mediaInfo.subtitleTracks[i].forced) {
                    activeSubtitles = mediaInfo.subtitleTracks[i].subtitles;
                    subtitleIndex = i + 1;
                    Log.i("MPProxy", "Set force subtitle index: " + subtitleIndex);
                    engine.selectSubtitleTrack(subtitleIndex - 1);
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void onDisplayModeSwitched() {
        // The display mode is settled here, so the open sequence continues with renderer setup.
        prepareTracks();
    }

    @Override
    public void setPreferredTracks(int audioId, int subtitleId) {

    }

    @Override
    public void selectAudioTrack(int index) {
        // The same index is given to the engine and to exoPlayer's renderer 0.
        engine.selectAudioTrack(index);
        exoPlayer.setSelectedTrack(0, index);
    }

    /**
     * The engine gets the raw position, while subtitleDelay applies only to the list lookup: time
     * 10000 with delay 500 searches at 10500. The listener hears of a change only when cues
     * disappear or when the count or any element differs by reference from the last array sent.
     */
    public void updateSubtitleCue(int time) {
        try {
            engine.updateSubtitleTimestamp(time);
        } catch (Exception ignored) {}
        time += subtitleDelay;
        if(activeSubtitles != null) {
            SubtitleList.Line[] cues = activeSubtitles.findLinesAt(time);
            if(cues == null) {
                if(subtitleCues != null) {
                    subtitleCues = null;
                    listener.onSubtitleLines(null, activeSubtitles);
                }
            } else {
                boolean needUpdate = subtitleCues == null || subtitleCues.length != cues.length;
                if(!needUpdate) {
                    for (int i = 0; i < cues.length; i++) {
                        if (subtitleCues[i] != cues[i]) needUpdate = true;
                    }
                }
                if(needUpdate) {
                    subtitleCues = cues;
                    listener.onSubtitleLines(subtitleCues, activeSubtitles);
                }
            }
        }
    }

    @Override
    public int getAudioTrackCount() {
        return engine.getAudioTrackCount();
    }

    @Override
    public boolean hasExternalSubtitles() {
        return externalSubtitles != null;
    }

    @Override
    public int nextSubtitleTrack() {
        if(mediaInfo != null && mediaInfo.subtitleTracks.length != 0) {
            subtitleIndex += 1;
            if(subtitleIndex == 0) {
                if(externalSubtitles != null) {
                    activeSubtitles = externalSubtitles;
                    subtitleIndex = 0;
                    engine.selectSubtitleTrack(-1);
                    return 0;
                }
                subtitleIndex += 1;
            }
            if(subtitleIndex <= mediaInfo.subtitleTracks.length) {
                activeSubtitles = mediaInfo.subtitleTracks[subtitleIndex - 1].subtitles;
                engine.selectSubtitleTrack(subtitleIndex - 1);
                return subtitleIndex;
            } else {
                activeSubtitles = null;
                engine.selectSubtitleTrack(-1);
                subtitleIndex = -1;
                return -1;
            }
        } else {
            // Without embedded tracks the call toggles between off and the SRT, or stays off when
            // there is no SRT.
            if(externalSubtitles != null) {
                if(subtitleIndex == 0) {
                    subtitleIndex = -1;
                    activeSubtitles = null;
                    return -1;
                } else {
                    activeSubtitles = externalSubtitles;
                    subtitleIndex = 0;
                    return 0;
                }
            } else {
                subtitleIndex = -1;
                activeSubtitles = null;
                return -1;
            }
        }
    }

    @Override
    public void setExternalAudio(String url) {

    }

    @Override
    public void release() {

        released = true;
        synchronized(this) {
            try {
                exoPlayer.release();
            } catch (Exception ignored) {}
            try {
                if(engine != null) engine.close();
                prepared = false;
                playing = false;
                if(proxyService != null) {
                    MediaProxyService.ProxyConfig cfg = proxyService.new ProxyConfig();
                    cfg.label = "";
                    cfg.timeout = 0;
                    cfg.port = 0;
                    proxyService.setConfig(cfg);
                }
                if(serviceConnection != null) {
                    if(proxyService != null) {
                        proxyService.stopCache();
                    }
                    unbindProxyService();
                }
                if(chapterSource != null) chapterSource.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isSpeedSupported() {
        return false;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 5: playback ended, 4: ready
        if(ExoPlayer.STATE_ENDED == playbackState) {
            listener.onEnded();
        } else if(ExoPlayer.STATE_READY == playbackState) {
            // Size, aspect and frame rate are read from the engine on each ready state rather than
            // from onVideoSizeChanged.
            int w = engine.getVideoWidth();
            int h = engine.getVideoHeight();
            float ar = engine.getVideoAspectRatio();
            Log.d("MPProxy","Video Size: " + w + "x" + h + ", aspect: " + ar);
            videoHeight = h;
            videoWidth = w;
            aspectRatio = ar;
            frameRate = engine.getVideoFrameRate();
            // A 0x0 size marks the media as audio only for isAudioOnly.
            if (w == 0 && h == 0) {
                hasNoVideoSize = true;
            } else {
                hasNoVideoSize = false;
            }
            // onStarted and the start seek happen only on each media's first ready state.
            // seekApplied is then set even when startPosition is 0, so later ready states never
            // seek again.
            if(this.listener != null && !seekApplied)this.listener.onStarted();
            if(!seekApplied) {
                if (this.startPosition > 0) {
                    seekApplied = true;
                    // Values below 100 are a percentage of the duration
                    if (this.startPosition < 100) {
                        // The duration is cast before multiplying: duration 5400000 with
                        // startPosition 10 gives 540000, which also overwrites startPosition.
                        this.startPosition = (int) exoPlayer.getDuration() * this.startPosition / 100;
                    }
                    exoPlayer.seekTo(this.startPosition);
                }
            }
            seekApplied = true;
        }
    }

    @Override
    public String getVideoInfo() {
        try {
            String trackInfo = engine.getVideoTrackName();
            if (trackInfo == null) {
                trackInfo = context.getResources().getString(R.string.mp_unknown);
            } else {
                trackInfo += ", " + videoWidth + "x" + videoHeight;
            }
            if (frameRate > 0)
                trackInfo += " @" + frameRate + "fps";
            return trackInfo;
        } catch (Exception e) {
            return "";
        }

    }

    @Override
	public boolean isAudioOnly() {
		return hasNoVideoSize;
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
    public void seekTo(int i) {
        // The seek is deferred through seekHelper and ignored before playback is prepared.
        if(exoPlayer != null && prepared) {
            seekHelper.start(i);
        }
    }

    @Override
    public void start() {
        if(exoPlayer != null && prepared) {
            try {
                exoPlayer.setPlayWhenReady(true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void setContentType(String contentType) {

    }

    @Override
    public void toggleExternalAudio() {

    }
    @Override
    public void setHttpHeaders(String[] headers) {
        requestHeaders = headers;
    }
    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public int previousChapter() {
        int pos = findChapterIndex(getCurrentPosition()) - 1;
        StreamInfo stats = chapterSource == null ? null : chapterSource.getStreamInfo();
        if(pos >= 0) {
            try {
                seekTo((int) stats.chapters[pos].startTime);
                return (pos);
            } catch (Exception e) {
                return (-1);
            }
        }
        return (-1);
    }

    @Override
    public void setListener(VideoPlayerApi.VideoPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPlaybackSpeed(float speed) {

    }

    @Override
    public boolean togglePlayPause() {
        if(prepared) {
            try {
                if(playing) {
                    exoPlayer.setPlayWhenReady(false);
                } else {
                    exoPlayer.setPlayWhenReady(true);
                }
                playing = !playing;
                reportPlayback((int)exoPlayer.getCurrentPosition());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return (playing);
    }

    @Override
    public void seekToPosition(int position, boolean fromUser) {
        if(fromUser == false) {
            seekTo(position);
            return;
        }
        if(exoPlayer != null && prepared) {
            exoPlayer.seekTo(position);
        }
        seekHelper.cancel();
    }

    @Override
    public void onTimeout(long position) {
        try {
            if (exoPlayer != null && prepared) {
                exoPlayer.seekTo((int) position);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int nextChapter() {
        int pos = findChapterIndex(getCurrentPosition()) + 1;
        StreamInfo stats = chapterSource == null ? null : chapterSource.getStreamInfo();
        if(stats != null && stats.chapters != null && pos < stats.chapters.length) {
            try {
                seekTo((int) stats.chapters[pos].startTime);
                return (pos);
            } catch (Exception e) {
                return (-1);
            }
        }
        return (-1);
    }

    @Override
    public int getSubtitleIndex() {
        return(subtitleIndex);
    }

    @Override
    public int getSelectedAudioIndex() {
        return engine.getCurrentAudioListIndex();
    }

    @Override
    public void setForcedSubtitle(String path) {
        subtitleOverride = path;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public float getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public boolean hasSubtitles() {
        return externalSubtitles != null || (mediaInfo != null && mediaInfo.subtitleTracks.length > 0);
    }

    @Override
    public void pause() {
        if(prepared) {
            try {
                exoPlayer.setPlayWhenReady(false);
                playing = false;
                reportPlayback((int)exoPlayer.getCurrentPosition());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException error) {

    }

    @Override
    public void selectSubtitleTrack(int index) {
        if(index == -1) {
            activeSubtitles = null;
            if(mediaInfo != null)engine.selectSubtitleTrack(-1);
            subtitleIndex = -1;
        } else {
            if (index == 0) {
                if(externalSubtitles != null) {
                    activeSubtitles = externalSubtitles;
                    subtitleIndex = 0;
                    if(mediaInfo != null)engine.selectSubtitleTrack(-1);
                }
            } else {
                if (index > 0 && index <= mediaInfo.subtitleTracks.length) {
                    activeSubtitles = mediaInfo.subtitleTracks[index - 1].subtitles;
                    engine.selectSubtitleTrack(index - 1);
                    subtitleIndex = index;
                }
            }
        }
    }

    @Override
    public void setSubtitleCharset(String charset) {
        subtitleCharset = charset;
    }

    @Override
    public boolean isExternalAudioActive() {
        return (false);
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException error) {

    }

    @Override
    public void play() {
        if(prepared) {
            try {
                exoPlayer.setPlayWhenReady(true);
                playing = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int shiftAltAudioOffset(int delta) {
        return 0;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // A null or empty exception message is replaced so the listener always gets some text.
        String details = error != null ? error.getMessage() : null;
        if (details == null || details.isEmpty()) {
            details = "Unknown ExoPlayer error";
        }
        listener.onError(new PlaybackError(details));
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void setDataSource(Uri uri, String title) {
        if(title != null && title.length() > 0) {
            Log.i("MPProxy", "Has force title: " + title);
            forceTitle = true;
        }
        mediaUri = uri;
        if(title != null) {
            this.title = title;
        } else {
            try {
                this.title = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
            } catch (Exception e) {
                this.title = context.getResources().getString(R.string.mp_unknown);
            }
        }
        if(serviceConnection == null) {
            bindProxyService();
        } else {
            openMedia();
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onAudioTrackUnderrun(int value, long time, long elapsedMs) {

    }

    @Override
    public void setSubtitleView(SubtitleView subtitleView) {

    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (exoPlayer != null && prepared) {
            try {
                int time = (int)(seekHelper.isActive() ? seekHelper.getPosition() : exoPlayer.getCurrentPosition());
                updateSubtitleCue(time);
                reportPlayback(time);
                if (chapterSource != null) chapterSource.updatePosition(time);
                return (time);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (exoPlayer != null && prepared) {
            try {
                long duration = exoPlayer.getDuration();
                return (int)(duration);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException error) {

    }

    @Override
    public int getBufferedPosition() {
        // The engine's buffered value is divided by 1000 before use; only exoPlayer's existence is
        // checked.
        if(exoPlayer != null) {
            return (int)(engine.getBufferedPts() / 1000);
        }
        return 0;
    }

    @Override
    public String getSubtitleTrackName(int index) {
        String trackInfo = "";
        if(index == -1) {
            trackInfo = context.getResources().getString(R.string.mp_disabled);
        } else {
            if (index == 0) {
                trackInfo = context.getResources().getString(R.string.mp_ext_srt);
            } else {
                try {
                    trackInfo = mediaInfo.subtitleTracks[index - 1].name + " (";
                    String language = mediaInfo.subtitleTracks[index - 1].language.toUpperCase();
                    try {
                        language = new Locale(language).getDisplayLanguage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    trackInfo += language;
                    String descr = mediaInfo.subtitleTracks[index - 1].title;
                    if (descr != null && !descr.equals(""))
                        trackInfo += ", " + descr;
                    trackInfo += ")";
                } catch (Exception ignored) {
                }
            }
        }
        return trackInfo;
    }

    @Override
    public String getAudioTrackName(int index) {
        try {
            String trackInfo = engine.getAudioTrackName(index);
            if (trackInfo == null) {
                trackInfo = context.getResources().getString(R.string.mp_unknown);
            } else {
                trackInfo += ", " + engine.getAudioLayoutName(index);
                String language = engine.getAudioLanguage(index).toUpperCase();
                try {
                    language = new Locale(language).getDisplayLanguage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                trackInfo += " (" + language;
                String descr = engine.getAudioMetadata(index, "title");
                if (descr != null && !descr.equals(""))
                    trackInfo += ", " + descr;
                trackInfo += ")";
            }
            return trackInfo;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean isPlaying() {
        if (exoPlayer != null && prepared) {
            try {
                return (playing);
            } catch (IllegalStateException e) {
                return(false);
            }
        }
        return(false);
    }


    @Override
    public void onDrawnToSurface(Surface videoSurface) {

    }

    @Override
    public void setStartPercent(int startPercent) {
        startPosition = startPercent;
    }

    @Override
    public int shiftSubtitleOffset(int delta) {
        subtitleDelay += delta;
        return (subtitleDelay);
    }

    @Override
    public String getChapterName(int index) {
        if(chapterSource == null)return("");
        StreamInfo stats = chapterSource.getStreamInfo();
        if(stats.chapters == null || stats.chapters.length == 0)return("");
        if(index < 0 || index >= stats.chapters.length) return("");
        return(stats.chapters[index].title);
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

    }
}
