/*
 * Adapts an ExoPlayer instance and a custom media engine to the app's VideoPlayerApi, and adds
 * external SRT subtitles, embedded MKV subtitle tracks, chapters and position broadcasts. On first
 * use, setDataSource binds the proxy service, and its connection callback runs openMedia; later
 * calls run openMedia directly. openMedia picks a direct or proxied URL, looks for a sibling .srt
 * file in the background, and opens the source on a worker thread. Once the source is open, a
 * display mode switch is requested, and its callback onDisplayModeSwitched builds the ExoPlayer in
 * prepareEngine and marks the player prepared. Subtitle cues advance whenever getCurrentPosition
 * is polled. Subtitle indices follow one scheme throughout: -1 is disabled, 0 is the external
 * file, and 1..n are the embedded tracks.
 */
package net.dramezo.videoplayer;

import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.google.android.exoplayer2.ui.SubtitleView;

import static com.google.android.exoplayer2.util.Log.setLogLevel;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import app.engine.RenderersFactory;

import com.google.android.exoplayer2.video.VideoSize;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import com.google.android.exoplayer2.audio.AudioCapabilities;

import java.util.ArrayList;
import java.util.Locale;

import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.R;

import app.display.DisplayModeHelper;
import app.engine.EngineMediaPeriod;
import app.engine.EngineMediaSource;
import app.mediaengine.MediaEnginePlayer;
import app.matroska2.MkvSession;
import app.matroska2.StreamInfo;
import app.stream2.DataSource;
import app.stream2.StreamFactory;
import app.subtitle.SrtParser;
import app.subtitle.SubtitleList;
import app.subtitle.SubtitleParser;
import diagnostics.AppInfo;
import diagnostics.FileUrls;
import opener.SourceOpener;
import opener.SourceOpenerFactory;

/**
 * Besides the player API, it receives ExoPlayer events, MKV stream info, the seek helper's
 * timeouts and display mode callbacks, and each is handled by the methods below.
 */
public class NativeExoPlayer implements VideoPlayerApi, Player.Listener,
        MkvSession.MkvListener, SleepTimer.TimeoutListener, DisplayModeHelper.Callback
{
	private Context context = null;
	private SharedPreferences prefs = null;

	private VideoPlayerListener listener;
	private ExoPlayer player;
	private Window window;
	private boolean released = false;
	private MediaProxyService proxyService;
	private ServiceConnection serviceConnection = null;
	/**
	 * MKV session taken from the source opener on the first track change; it supplies chapters and
	 * stream info and is given the playback position on each poll.
	 */
	private MkvSession subtitleSource = null;
	private Uri uri = null;
	private boolean prepared = false;
	private boolean playing = false;
	private String title = "";
	/**
	 * Start position set by setStartPercent and applied on the first READY state; values from 1 to
	 * 99 are read as a percentage of the duration.
	 */
	private int pendingSeekPercent = 0;
	/**
	 * Audio index handed to the track selector builder when it is 0 or more; -1 lets the saved
	 * audio language preference decide.
	 */
	private int preferredAudioTrack = -1;
	private boolean tunnelingEnabled;
	/**
	 * 1-based embedded subtitle track to pick when stream info arrives; 0 or less leaves the
	 * choice to the default flags and the language rules.
	 */
	private int preferredSubtitleTrack = -1;
	private boolean audioOnly = false;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private float pixelAspect = 0;
	private float frameRate = 0;
	private boolean hdr = false;
	private boolean seekInProgress = false;
	/**
	 * Set on the first READY state so that onStarted and the start seek happen only once per
	 * player.
	 */
	private boolean initialSeekDone = false;
	private String[] headers = null;
	private String subtitlePathOverride = null;
	/**
	 * Cue list that is currently shown; null means subtitles are off or not loaded yet.
	 */
	private SubtitleList currentSubtitleCues = null;
	/**
	 * -1 disabled, 0 external SRT, n > 0 embedded track n - 1 in both subtitleInfo and the engine.
	 */
	private int currentSubtitleIndex = -1;
	private SubtitleList externalSubtitle = null;
	/**
	 * Last lines sent to the listener, kept so that an unchanged set is not sent again.
	 */
	private SubtitleList.Line[] currentCues = null;
	private DefaultTrackSelector trackSelector;
	SourceOpener sourceFactory;
	MediaSource mediaSource;
	MediaEnginePlayer engine;
	private String subtitleCharset = null;
	private int subtitleDelay = 0;
	private StreamInfo subtitleInfo = null;
	Surface videoSurface = null;
	Surface subtitleSurface = null;
	/**
	 * seekTo starts this helper, and its onTimeout callback performs the real player seek; while
	 * it is active, getCurrentPosition reports its target instead of the player position.
	 */
	SleepTimer seekHelper = new SleepTimer(this);
	boolean hasForcedTitle = false;
	private DisplayModeHelper notifier = null;
	/**
	 * These lists are rebuilt in onTracksChanged with every format of each type, and the selected
	 * indices below point into them.
	 */
	ArrayList<Format> audioTracks = new ArrayList<>();
	ArrayList<Format> videoTracks = new ArrayList<>();
	ArrayList<Format> subtitleTracks = new ArrayList<>();
	int selectedAudioIndex = -1;
	int selectedVideoIndex = -1;
	int selectedSubtitleTrackIndex = -1;

	public NativeExoPlayer(Context context, boolean uhdEnabled)
	{
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		tunnelingEnabled = uhdEnabled;
	}

	/**
	 * On connect, the proxy config is reset to an empty label, zero timeout and zero port before
	 * openMedia runs, so on first use the media is opened only once proxyService is set.
	 */
	private ServiceConnection getServiceConnection() {
		return new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName arg0, IBinder arg1) {
				proxyService = ((MediaProxyService.LocalBinder)arg1).getService();
				MediaProxyService.ProxyConfig config = proxyService.new ProxyConfig();
				config.label = ""; 
				config.timeout = 0; 
				config.port = 0;
				proxyService.setConfig(config);
				openMedia();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// With no service, reportAirplay does nothing, and the proxy branch of openMedia
				// has no service to call.
				proxyService = null;
				Log.d("ExoPlayer2Native", "SERVICE DISCONNECTED!");
			}
		};
	}

	/**
	 * BIND_AUTO_CREATE starts the service if it is not running; the connection is kept so that
	 * release can unbind it.
	 */
	private void bindProxyService() {
		serviceConnection = getServiceConnection(); 
	    Intent serviceIntent = new Intent(context, MediaProxyService.class); 
	    context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	// Index of the last chapter starting at or before the given position
	private int findChapterIndex(int position) {
		if (subtitleSource == null)
			return -1;
		StreamInfo si = subtitleSource.getStreamInfo();
		// Example: with chapters starting at 0, 60000 and 120000 ms and a position of 90000, the
		// loop stops at i = 2 and returns 1. A position before the first start returns -1, and one
		// past the last start returns the last index.
		if (si.chapters != null && si.chapters.length != 0) {
			for (int i = 0; i < si.chapters.length; i++) {
				if (si.chapters[i].startTime > position)
					return i - 1;
			}
			return si.chapters.length - 1;
		}
		return -1;
	}
	
	@Override
	public void setListener(VideoPlayerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setSurface(Surface surface)
	{
		Log.d("ExoPlayer2Native", "Setting Surface");
		videoSurface = surface;
	}

	@Override
	public void setSurfaceView(SurfaceView subtitleSurfaceView)
	{
		// A null view only logs; the stored subtitle surface is left as it was.
		if (subtitleSurfaceView == null) {
			Log.i("ExoPlayer2Native", "Remove subtitle surface");
		}
		else {
			subtitleSurfaceView.setVisibility(View.VISIBLE);
			// The surface is made transparent so it can overlay the video with subtitle pixels.
			subtitleSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
			subtitleSurface = subtitleSurfaceView.getHolder().getSurface();
		}
	}

	@Override
	public void setSubtitleView(SubtitleView subtitleView)
	{

	}

	@Override
	public void setWindow(Window window) {
		this.window = window;
	}

	@Override
	public void setDataSource(Uri uri, String title)
	{
		// A non-empty title marks the name as forced, which keeps updateTitleFromMetadata from
		// replacing it.
		if (title != null && title.length() > 0) {
			Log.i("ExoPlayer2Native", "Has force title: " + title);
			hasForcedTitle = true;
		}
		this.uri = uri;
		if (title != null)
			this.title = title;
		else
		{
			try
			{
				// With no title given, the last path segment is used, so .../movies/film.mkv gives
				// film.mkv; any failure, such as a URI with no segments, falls back to the unknown
				// string.
				this.title = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
			}
			catch (Exception e)
			{
				this.title = context.getResources().getString(R.string.mp_unknown);
			}
		}
		EngineMediaPeriod.sessionKey = AppInfo.getVersionCode();
		// Bind proxy service first, media is opened once it is connected
		if (serviceConnection == null) {
			bindProxyService();
		}
		else
			openMedia();
	}

	private void openMedia()
	{
		// Drops any seek still pending from the previous media.
		seekHelper.cancel();
		//
		String uriStr = ""; // String to open stream in media engine
		try
		{
			// Clears old cues so the previous media's subtitles are not matched against the new
			// timeline.
			currentSubtitleCues = null;
			// protocol arg
			if (uri.getScheme() == null)
			{
				// A path without a scheme is turned into a file URL so that the scheme checks
				// below see one.
				uri = Uri.parse(FileUrls.toFileUrl(uri.toString()));
			}

			Log.e("ExoPlayer2Native", "Check direct: " + uri.toString());
			// check URI
			// dvd is opened over proxy
			boolean isdvd = false;
			// DVDs are recognised by a name ending in _0.IFO or followed by a query; the length
			// check keeps the six-character substring in range.
			if (uri.toString().length() > 6) {
				String s = uri.toString().substring(uri.toString().length() - 6);
				isdvd = (s.equals("_0.IFO") || uri.toString().contains("_0.IFO?"));
			}
			//
			if (!isdvd && (uri.getScheme().equals("smb") ||
							uri.getScheme().equals("nfs") ||
							uri.getScheme().equals("http") ||
							uri.getScheme().equals("https") ||
							uri.getScheme().equals("upnp") ||
							uri.getScheme().equals("dav") ||
							uri.getScheme().equals("davs") ||
							uri.getScheme().equals("file") ||
							uri.getScheme().equals("content"))
			) {
				Log.d("ExoPlayer2Native", "Opening direct url: " + uri.toString());
				// Looks for an .srt file next to the media off the main thread; a hit becomes the
				// external subtitle and is selected as index 0.
				AsyncTask<String, String, Integer> reverssrc = new AsyncTask<String, String, Integer>() {
					@Override
					protected Integer doInBackground(String... dvd)
					{
						String url = "";
						if (subtitlePathOverride != null)
							url = subtitlePathOverride;
						else {
							// build subtitle url from media url
							String baseSubUrl = dvd[0];
							String args = "";
							// check args
							int qq = baseSubUrl.indexOf('?');
							if (qq > 0 && qq < baseSubUrl.length() - 1) {
								args = "?" + baseSubUrl.substring(qq + 1);
								baseSubUrl = baseSubUrl.substring(0, qq);
							}
							// detect ext
							int x = baseSubUrl.lastIndexOf('.');
							// A base with no extension dot gives no subtitle URL, so no external
							// subtitle is tried in this branch.
							if (x <= 0)
								return null;
							url = baseSubUrl.substring(0, x);
							url += ".srt";
							url += args;
						}
						Log.d("ExoPlayer2Native", "Try to open subtitle: " + url);
						// A null data source means the file could not be opened, and the external
						// subtitle stays unset.
						DataSource ds = StreamFactory.openLocation(url);
						if (ds != null) {
							SubtitleParser par = new SrtParser();
							if (subtitleCharset != null)
								par.setEncoding(subtitleCharset);
							SubtitleList sub = par.parse(ds);
							// Only a parsed list with at least one line replaces the external
							// subtitle and selects it.
							if (sub != null && sub.size() > 0) {
								Log.d("ExoPlayer2Native", "SRT subtitle opened:" + url);
								externalSubtitle = sub;
								currentSubtitleCues = externalSubtitle;
								currentSubtitleIndex = 0;
							}
						}
						else
							Log.d("ExoPlayer2Native", "External subtitles not found");
						return null;
					}
				};
				// Runs on the thread pool so the lookup does not wait behind other AsyncTasks.
				reverssrc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri.toString());
				// convert
				uriStr = uri.toString();
				// UPnP locations are fetched over plain HTTP.
				uriStr = uriStr.replace("upnp://", "http://");
			}
			else
			{	// open over proxy, update cache label
				Log.d("ExoPlayer2Native", "Opening over proxy: " + uri.toString());
				// Points the proxy cache at this media before the engine reads it through the
				// proxy.
				proxyService.updateCache(uri.toString());
				// Same sibling .srt lookup as the direct branch, except that a base with no dot
				// gets .srt appended instead of being skipped.
				AsyncTask<String, String, Integer> reverssrc = new AsyncTask<String, String, Integer>() {
					@Override
					protected Integer doInBackground(String... dvd)
					{
						String url = "";
						if (subtitlePathOverride != null)
							url = subtitlePathOverride;
						else {
							// build subtitle url from media url
							String baseUrl = dvd[0];
							String args = "";
							// check args
							int qq = baseUrl.indexOf('?');
							if (qq > 0 && qq < baseUrl.length() - 1) {
								args = "?" + baseUrl.substring(qq + 1);
								baseUrl = baseUrl.substring(0, qq);
							}
							// detect ext
							int x = baseUrl.lastIndexOf('.');
							if (x > 0) {
								url = baseUrl.substring(0, x);
								url += ".srt";
								url += args;
							} else
								url = baseUrl + ".srt";
						}
						Log.d("ExoPlayer2Native", "Try to open subtitle: " + url);

						DataSource ds = StreamFactory.openLocation(url);
						if (ds != null) {
							SubtitleParser par = new SrtParser();
							if (subtitleCharset != null)
								par.setEncoding(subtitleCharset);
							SubtitleList sub = par.parse(ds);
							if (sub != null && sub.size() > 0) {
								Log.d("ExoPlayer2Native", "SRT subtitle opened:" + url);
								externalSubtitle = sub;
								currentSubtitleCues = externalSubtitle;
								currentSubtitleIndex = 0;
							}
						}
						else
							Log.d("ExoPlayer2Native", "External subtitles not found");
						return null;
					}
				};
				// execute uses AsyncTask's default executor, unlike the thread pool used in the
				// direct branch.
				reverssrc.execute(uri.toString());
				// In this branch the engine opens this fixed local address instead of the original
				// URI.
				uriStr = "http://127.0.0.1:8087/stream/";
			}
		}
		catch (IllegalArgumentException e)
		{
			// After either exception, the flow still goes on to the prepare task with whatever
			// uriStr holds.
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		//
		Log.d("ExoPlayer2Native", "Prepare...");
		//
		AsyncTask<String, String, String> prepare = new AsyncTask<String, String, String>()
		{
			@Override
			protected String doInBackground(String... arg0)
			{
				Uri url;
				try
				{
					// With the nolocalproxy preference set, local files are opened from the
					// original URI instead of the prepared string.
					if (prefs.getBoolean("nolocalproxy", false)
									&& (uri.getScheme() == null || uri.getScheme().equals("file")))
					{
						Log.d("ExoPlayer2Native", "Set local source: " + uri.toString());
						url = uri;
					}
					else
						url = Uri.parse(arg0[0]);
				} catch (IllegalStateException e)
				{
					e.printStackTrace();
					return null;
				}
				try {
					// open media
					sourceFactory = SourceOpenerFactory.openSource(context.getApplicationContext(), url, headers);
					// engine
					mediaSource = sourceFactory.getMediaSource();
					// The engine is taken only from an EngineMediaSource; for other source types
					// the engine field is not assigned here.
					if (mediaSource instanceof EngineMediaSource)
					{
						EngineMediaSource ems = (EngineMediaSource)mediaSource;
						engine = ems.getEngine();
						// A false result from the source's own engine preparation becomes an error
						// message instead of an exception.
						if (!ems.prepareEngine())
							return "Engine v.2 failed to open content";
					}
				} catch (Exception e) {
					try {
						// Any exception while opening is turned into an error string, and
						// onPostExecute reports it to the listener.
						return "Engine v.2 exception: " + e.getMessage();
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result)
			{
				// Runs on the main thread: a non-null result is an error message, and null means
				// the source opened.
				if (result != null) {
					Log.e("ExoPlayer2Native", "Can't open media!");
					listener.onError(new PlaybackError(result));
				}
				else
				{
					updateTitleFromMetadata();
					// The player itself is built later, when the display mode callback reaches
					// prepareEngine.
					startNotifier();
				}
			}
		};
		prepare.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uriStr);
	}

	@Override
	public void onDisplayModeSwitched()
	{
		prepareEngine();
	}

	private void prepareEngine()
	{
		// A release that came before the display mode callback ends here, so no player is built
		// for released media.
		if (released)
			return;
		//
		Log.i("ExoPlayer2Native", "Need subtitle surface: " + ((subtitleSurface == null) ? "no have" : "have"));
		// The engine draws subtitle images on this surface, which may be null if no subtitle view
		// was set.
		engine.setSubtitleSurface(subtitleSurface);
		// A new selector is built for each player; selectAudioTrack later replaces its parameters.
		trackSelector = new DefaultTrackSelector(context);
		DefaultTrackSelector.Builder ptsb = new DefaultTrackSelector.Builder(context);
		if (tunnelingEnabled)
			ptsb.setTunnelingEnabled(true);
		// set audio track
		if (preferredAudioTrack >= 0)
			ptsb.setPreferredRendererIndex(preferredAudioTrack);
		else {
			ptsb.setPreferredRendererIndex(-1);
			String lang = prefs.getString("prefAudioLanguage", "");
			if (lang.isEmpty()) {

			}
			else
			{
				ptsb.setPreferredAudioLanguage(lang);
			}
		}
		//
		trackSelector.setParameters(ptsb.build());
		//
		AudioCapabilities audioCaps = null;
		//
		int[] spec = engine.getPassthroughFormatIds();
		if (spec != null)
		{
			AudioCapabilities realCaps = AudioCapabilities.getCapabilities(context);
			audioCaps = new AudioCapabilities(spec, realCaps.getMaxChannelCount());
			//
			String debugList = "";
			for (int x : spec)
				debugList += x + ", ";
			Log.e("ExoPlayer2Native", "Custom audio caps: " + debugList);
		}
		RenderersFactory rf = new RenderersFactory(context, audioCaps);
		ExoPlayer.Builder builder = new ExoPlayer.Builder(context, rf);
		// In the library's order these are the minimum and maximum buffer (both 50 s), the buffer
		// needed to start (3.5 s) and the buffer needed after a rebuffer (5 s).
		DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
						50000,
						50000,
						3500,
						5000).build();
		player = builder
						.setTrackSelector(trackSelector)
						.setLoadControl(loadControl)
						.build();
		// Registers this object for state, track and error events.
		player.addListener(this);
		// Set logging
		setLogLevel(0);
		//
		player.setVideoSurface(videoSurface);
		// Set before prepare so playback starts by itself as soon as the player reaches READY.
		player.setPlayWhenReady(true);

		if (mediaSource == null)
		{
			if (listener != null)
			{
				listener.onError(new PlaybackError("No media source"));
				return;
			}
		}
		//
		try
		{
			// Prepare failures become listener errors, and the method returns before the player is
			// marked prepared.
			player.setMediaSource(mediaSource);
			player.prepare();
		} catch (Exception e) {
			if (listener != null)
			{
				listener.onError(new PlaybackError("Prepare failed witch exception: " + e.getClass().toString()));
				return;
			}
		}
		//
		startPlayback();
		//
	}

	public void startPlayback()
	{
		// prepared only means prepare was issued; most controls check it before they touch the
		// player.
		prepared = true;
		playing = true;
		Log.d("ExoPlayer2Native", "Play...");
	}

	@Override
	public void play()
	{
		// Does nothing until prepareEngine has finished.
		if (prepared)
		{
			try
			{
				player.setPlayWhenReady(true);
				playing = true;
			}
			catch (IllegalStateException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void toggleExternalAudio()
	{

	}

	@Override
	public int getCurrentPosition()
	{
		if (player == null || !prepared)
			return 0;
		try
		{
			int pos = 0;
			// While a delayed seek is pending, its target is returned so the position shown does
			// not jump back.
			if (seekHelper.isActive())
				pos = (int) seekHelper.getPosition();
			else
				pos = (int)player.getCurrentPosition();
			// Each poll also advances subtitle cues, sends the position broadcast and updates the
			// MKV session, so the caller's polling rate drives all three.
			updateSubtitleCues(pos);
			reportAirplay(pos);
			if (subtitleSource != null)
				subtitleSource.updatePosition(pos);
			return pos;
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int getDuration()
	{
		// Returns -1 before the player is prepared.
		if (player == null || !prepared)
			return -1;
		try
		{
			return (int)player.getDuration();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int previousChapter()
	{
		// Moves to the chapter before the current one; at 90000 ms with chapters at 0, 60000 and
		// 120000, the index 1 becomes 0 and the seek goes to 0.
		int index = findChapterIndex(getCurrentPosition());
		StreamInfo si = subtitleSource == null ? null : subtitleSource.getStreamInfo();
		// seek to previous chapter
		index--;
		if (index >= 0)
		{
			try
			{
				seekTo((int)si.chapters[index].startTime);
				return index;
			}
			catch (Exception ex)
			{
				// do nothing
			}
		}
		return -1;
	}

	@Override
	public int nextChapter()
	{
		// With no MKV session, findChapterIndex returns -1 and the chapters are null, so nothing
		// happens.
		int index = findChapterIndex(getCurrentPosition()) + 1;
		StreamInfo.Chapter[] chapters = subtitleSource == null ? null : subtitleSource.getStreamInfo().chapters;
		if (chapters != null && index < chapters.length)
		{
			try
			{
				seekTo((int)chapters[index].startTime);
				return index;
			}
			catch (Exception ex)
			{
				return -1;
			}
		}
		return -1;
	}

	@Override
	public int getBufferPercentage()
	{
		return 0;
	}

	@Override
	public int getBufferedPosition()
	{
		if (player != null)
		{
			// Player buffered position in milliseconds, or 0 before a player exists.
			return (int) player.getBufferedPosition();
		}
		return 0;
	}

	@Override
	public boolean hasExternalSubtitles()
	{
		return externalSubtitle != null;
	}

	@Override
	public int getAudioTrackCount()
	{
		// Count of audio formats found in the last track change.
		return audioTracks.size();
	}

	@Override
	public String getAudioTrackName(int index)
	{
		try
		{
			// Built as "name, layout (language, title)", where the title part appears only when
			// the metadata has one.
			String title = engine.getAudioTrackName(index);
			if (title != null)
			{
				title += ", " + engine.getAudioLayoutName(index);
				// add language
				String lang =engine.getAudioLanguage(index).toUpperCase();
				try
				{
					// Locale turns a code such as ENG into a display name in the device language.
					lang = new Locale(lang).getDisplayLanguage();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				title += " (" + lang;
				// check title
				String aTitle = engine.getAudioMetadata(index, "title");
				if (aTitle != null && !aTitle.equals(""))
					title += ", " + aTitle;
				title += ")";
			}
			else
				title = context.getResources().getString(R.string.mp_unknown);
			return title;
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing engine or language, gives an empty name.
			return "";
		}
	}

	@Override
	public int getSelectedAudioIndex()
	{
		return selectedAudioIndex;
	}

	@Override
	public void selectAudioTrack(int index)
	{
		// Fresh parameters are built so that only tunneling and the chosen index carry over; the
		// language is cleared so it cannot outrank the index.
		DefaultTrackSelector.Builder ptsb = new DefaultTrackSelector.Builder(context);
		if (tunnelingEnabled)
			ptsb.setTunnelingEnabled(true);
		ptsb.setPreferredRendererIndex(index);
		ptsb.setPreferredAudioLanguage(null); // clear audio lang
		//
		trackSelector.setParameters(ptsb.build());
		//
		selectedAudioIndex = index;
	}

	@Override
	public String getSelectedAudioName()
	{
		try
		{
			// Same format as getAudioTrackName, but for the engine's current track.
			String title = engine.getCurrentAudioName();
			if (title != null)
			{
				title += ", " + engine.getCurrentAudioLayout();
				// add language
				String lang =engine.getCurrentAudioLanguage().toUpperCase();
				try
				{
					lang = new Locale(lang).getDisplayLanguage();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				title += " (" + lang;
				// add title
				String aTitle = engine.getAudioMetadata(engine.getCurrentAudioListIndex(), "title");
				if (aTitle != null && !aTitle.equals(""))
					title += ", " + aTitle;
				title += ")";
			}
			else
				title = context.getResources().getString(R.string.mp_unknown);
			return title;
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	@Override
	public boolean hasSubtitles()
	{
		if (externalSubtitle != null)
			return true;
		if (subtitleInfo != null && subtitleInfo.subtitleTracks.length > 0)
			return true;
		return false;
	}

	@Override
	public int getSubtitleTrackCount()
	{
		// Example: an external SRT plus three embedded tracks gives 4, and the valid indices are 0
		// to 3.
		int c = 0;
		if (externalSubtitle != null)
			c = 1;
		if (subtitleInfo != null && subtitleInfo.subtitleTracks.length > 0)
			c+=subtitleInfo.subtitleTracks.length;
		return c;
	}

	@Override
	public int getSubtitleIndex()
	{
		return currentSubtitleIndex;
	}

	@Override
	public void selectSubtitleTrack(int track)
	{
		// Disabling clears the cues and also turns off the engine's embedded track when stream
		// info exists.
		if (track == -1)
		{
			currentSubtitleCues = null;
			if (subtitleInfo != null)
				engine.selectSubtitleTrack(-1);
			currentSubtitleIndex = -1;
		}
		else if (track == 0)
		{
			// Index 0 with no external file leaves the current selection unchanged.
			if (externalSubtitle != null)
			{
				currentSubtitleCues = externalSubtitle;
				currentSubtitleIndex = 0;
				if (subtitleInfo != null)
					engine.selectSubtitleTrack(-1);
			}
		}
		else if (track > 0 && track <= subtitleInfo.subtitleTracks.length)
		{
			currentSubtitleCues = subtitleInfo.subtitleTracks[track - 1].subtitles;
			engine.selectSubtitleTrack(track - 1);
			currentSubtitleIndex = track;
		}
	}

	@Override
	public String getSubtitleTrackName(int index)
	{
		String result = "";
		// -1 and 0 have fixed resource names; other indices are formatted as "name (language,
		// title)".
		if (index == -1)
			return context.getResources().getString(R.string.mp_disabled);
		else if (index == 0)
			return context.getResources().getString(R.string.mp_ext_srt);
		else
		{
			try
			{
				result = subtitleInfo.subtitleTracks[index - 1].name + " ("; // Name
				// Language
				String lang = subtitleInfo.subtitleTracks[index - 1].language.toUpperCase();
				try
				{
					lang = new Locale(lang).getDisplayLanguage();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				result += lang; // lang ISO
				// Title
				String subTitle = subtitleInfo.subtitleTracks[index - 1].title;
				if (subTitle != null && !subTitle.equals(""))
					result += ", " + subTitle;
				result += ")";
			}
			catch (Exception e)
			{}

		}
		return result;
	}

	@Override
	public String getSelectedSubtitleName() {
		// Same formatting as getSubtitleTrackName, but for the current index.
		String result = "";
		if (currentSubtitleIndex == -1)
			return context.getResources().getString(R.string.mp_disabled);
		else if (currentSubtitleIndex == 0)
			return context.getResources().getString(R.string.mp_ext_srt);
		else
		{
			try
			{
				result = subtitleInfo.subtitleTracks[currentSubtitleIndex - 1].name + " ("; // name
				// Language
				String lang = subtitleInfo.subtitleTracks[currentSubtitleIndex - 1].language.toUpperCase();
				try
				{
					lang = new Locale(lang).getDisplayLanguage();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				result += lang;

				// Title
				String subTitle = subtitleInfo.subtitleTracks[currentSubtitleIndex - 1].title;
				if (subTitle != null && !subTitle.equals(""))
					result += ", " + subTitle;
				result += ")";
			}
			catch (Exception e)
			{
				// do nothing
			}

		}
		return result;
	}

	@Override
	public boolean onStreamInfo(StreamInfo si)
	{
		// Example: stream title Movie with the current title film.mkv becomes Movie (film.mkv).
		subtitleInfo = si;
		if (!si.title.equals(""))
			title = si.title + " (" + title + ")";
		// Select track from info
		if (si.subtitleTracks.length > 0)
		{
			boolean hasprimary = false;
			for (int i = 0; i < si.subtitleTracks.length; i++)
			{
				StreamInfo.SubtitleTrack st = si.subtitleTracks[i];
				boolean primary = st.isDefault;
				// A preferred track replaces the default flags, so only the track at
				// preferredSubtitleTrack - 1 can be primary.
				if (preferredSubtitleTrack > 0)
				{
					primary = preferredSubtitleTrack - 1 == i;
				}
				//
				if (primary)
				{
					hasprimary = true;
					currentSubtitleCues = st.subtitles;
					currentSubtitleIndex = i + 1;
					Log.i("ExoPlayer2Native", "Set force/initial subtitle index: " + currentSubtitleIndex);
					// The engine uses 0-based indices, one less than the subtitle index.
					engine.selectSubtitleTrack(currentSubtitleIndex - 1);
					break;
				}
			}
			// If no primary track was found, the language rules below choose one.
			if (hasprimary)
				return true; // have primary/selected subtitle
			// check language priority
			int fsub = -1;
			int fsubForce = -1;
			// The current audio language is excluded, so no subtitles are picked in a language
			// already spoken.
			int idxAudio = selectedAudioIndex;
			String excludeLang = null;
			try
			{
				if (idxAudio >= 0)
				{
					excludeLang = audioTracks.get(idxAudio).language;
					excludeLang = Util.normalizeLanguageCode(excludeLang);
				}
			}
			catch (Exception e)
			{}
			String altLangWithForce = prefs.getString("prefSubLanguage", "");
			altLangWithForce = Util.normalizeLanguageCode(altLangWithForce);
			for (int i = 0; i < subtitleInfo.subtitleTracks.length; i++)
			{
				StreamInfo.SubtitleTrack tr = subtitleInfo.subtitleTracks[i];
				String l = Util.normalizeLanguageCode(tr.language);
				// With no preferred language, the first forced track in a non-excluded language is
				// taken; with one, the first matching track is recorded and a forced match takes
				// precedence.
				if (altLangWithForce.isEmpty())
				{
					if (tr.forced && (excludeLang == null || !excludeLang.equals(l)) && fsubForce < 0)
						fsubForce = i;
				} else if (l.equals(altLangWithForce))
				{
					if (excludeLang == null || !excludeLang.equals(l))
					{
						if (fsub < 0)
							fsub = i;
						if (tr.forced && fsubForce < 0)
							fsubForce = i;
					}
				}
			}
			// Example: with German preferred and tracks 2 (German) and 4 (German, forced), fsub is
			// 1 and fsubForce is 3, so index 4 is selected.
			if (fsubForce >= 0)
				fsub = fsubForce;
			//
			if (fsub >= 0)
			{
				currentSubtitleCues = subtitleInfo.subtitleTracks[fsub].subtitles;
				currentSubtitleIndex = fsub + 1;
				Log.i("ExoPlayer2Native", "Set initial subtitle index: "
						+ currentSubtitleIndex + " for lang: " + altLangWithForce);
				engine.selectSubtitleTrack(currentSubtitleIndex - 1);
			}
			// Returns true on every path, whether or not a track was chosen.
			return true;
		}
		return true;
	}

	// Shifts the subtitle delay and returns the new value
	@Override
	public int shiftSubtitleOffset(int delta)
	{
		// The delay adds up across calls; after +500 and then +250, cues at 10,000 ms are looked
		// up at 10,750.
		return subtitleDelay += delta;
	}

	@Override
	public int shiftAltAudioOffset(int delta)
	{
		return 0;
	}

	// Switches to the next subtitle: external, embedded tracks, then disabled
	@Override
	public int nextSubtitleTrack()
	{
		// With no embedded tracks, the cycle is just between the external file and disabled.
		if (subtitleInfo == null || subtitleInfo.subtitleTracks.length == 0)
		{
			if (externalSubtitle != null)
			{
				if (currentSubtitleIndex == 0)
				{
					currentSubtitleIndex = -1;
					currentSubtitleCues = null;
					return -1;
				}
				else
				{
					currentSubtitleCues = externalSubtitle;
					currentSubtitleIndex = 0;
					return 0;
				}
			}
			else
			{
				currentSubtitleIndex = -1;
				currentSubtitleCues = null;
				return -1;
			}
		}
		//
		int nextSub = currentSubtitleIndex + 1;
		if (nextSub == 0)
		{
			if (externalSubtitle != null)
			{
				currentSubtitleCues = externalSubtitle;
				currentSubtitleIndex = 0;
				engine.selectSubtitleTrack(-1);
				return 0;
			}
			nextSub++;
		}
		//
		if (nextSub > subtitleInfo.subtitleTracks.length)
		{
			currentSubtitleCues = null;
			engine.selectSubtitleTrack(-1);
			currentSubtitleIndex = -1;
			return -1;
		}
		else
		{
			currentSubtitleCues = subtitleInfo.subtitleTracks[nextSub - 1].subtitles;
			engine.selectSubtitleTrack(nextSub - 1);
			currentSubtitleIndex = nextSub;
			return nextSub;
		}
	}

	@Override
	public String getChapterName(int index) {
		if (subtitleSource == null)
			return "";
		StreamInfo.Chapter[] chapters = subtitleSource.getStreamInfo().chapters;
		// Out-of-range indices, or a source without chapters, give an empty name.
		if (chapters == null || chapters.length == 0 || index < 0 || index >= chapters.length)
			return "";
		else
			return chapters[index].title;
	}

	@Override
	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	@Override
	public String getVideoInfo()
	{
		String vinfo = "";
		try
		{
			String videoInfo = engine.getVideoTrackName();
			if (videoInfo == null || videoInfo.equals(""))
				videoInfo = context.getResources().getString(R.string.mp_unknown);
			else
			{
				// Example: name, 1920x1080 @23.976fps HDR, where the size, frame rate and HDR flag
				// come from the last READY state.
				videoInfo += ", " + videoWidth + "x" + videoHeight;
				if (frameRate > 0)
					videoInfo += " @" + frameRate + "fps";
				if (hdr)
					videoInfo += " HDR";

			}
			vinfo = videoInfo;
		}
		catch (Exception e)
		{
			// do nothing
		}
		return vinfo;
	}

	@Override
	public void seekToPosition(int posMs, boolean instant)
	{
		if (!instant)
		{
			seekTo(posMs);
			return;
		}

		// An instant seek goes straight to the player and drops any pending helper seek, so a delayed
		// seek cannot override it.
		if (player != null && prepared)
			player.seekTo(posMs);
		seekHelper.cancel();
	}

	public void updateSubtitleCues(int pos) {
		try {
			engine.updateSubtitleTimestamp(pos); // update timestamp for MediaEnginePlayer SPU decoder
		} catch (Exception e) {
			// do nothing
		}
		// apply subtitle delay
		pos += subtitleDelay;

		if (currentSubtitleCues != null)
		{
			// Lines active at the shifted position; null means none are showing.
			SubtitleList.Line[] cues = currentSubtitleCues.findLinesAt(pos);
			if (cues == null)
			{
				// remove cues
				if (currentCues != null) {
					// Clearing is reported once, when lines go from shown to none.
					currentCues = null;
					listener.onSubtitleLines(null, this.currentSubtitleCues);
				}
			}
			else
			{
				// compare with current
				boolean changed = currentCues == null || currentCues.length != cues.length;
				if (!changed)
					for (int i = 0; i < cues.length; i++)
						if (currentCues[i] != cues[i])
							changed = true;
				if (changed)
				{
					currentCues = cues;
					listener.onSubtitleLines(cues, currentSubtitleCues);
				}

			}
		}
	}

	@Override
	public void setForcedSubtitle(String path)
	{
		subtitlePathOverride = path;
	}

	@Override
	public void setHttpHeaders(String[] params)
	{
		headers = params;
	}

	@Override
	public void setContentType(String contentType)
	{
	}

	@Override
	public void setSubtitleCharset(String charset) {
		subtitleCharset = charset;
	}

	@Override
	public void setPreferredTracks(int audio, int subtitle)
	{
		// Both values are read when the player is built and when stream info arrives, so they must
		// be set before then.
		preferredAudioTrack = audio;
		preferredSubtitleTrack = subtitle;
	}

	@Override
	public void setStartPercent(int percents) {
		pendingSeekPercent = percents;
	}

	@Override
	public boolean isExternalAudioActive()
	{
		return false;
	}

	@Override
	public boolean isPrepared() {
		return prepared;
	}

	@Override
	public boolean isPlaying()
	{
		if (player != null && prepared)
		{
			try
			{
				// Reports the local flag that play, pause and toggle keep, not the player's own
				// state.
				return playing;
			}
			catch (IllegalStateException e)
			{
			}
		}
		return false;
	}

	@Override
	public void start()
	{
		if (player != null && prepared)
		{
			try
			{
				// Unlike play, this leaves the playing flag unchanged.
				player.setPlayWhenReady(true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTracksChanged(Tracks tracks) {
		TrackGroupArray trackGroups = player.getCurrentTrackGroups();
		TrackSelectionArray trackSelections = player.getCurrentTrackSelections();
		Log.i("ExoPlayer2Native", "Tracks changed");
		try {
			// Collect tracks
			videoTracks.clear();
			audioTracks.clear();
			subtitleTracks.clear();
			Log.e("ExoPlayer2Native", "Selections: " + trackSelections.length);
			TrackGroup tracksV = null;
			int formatV = -1;
			TrackGroup tracksA = null;
			int formatA = -1;
			TrackGroup tracksT = null;
			int formatT = -1;
			// First pass: finds the group and the index in that group of the selected video, audio
			// and text format; if a type is selected more than once, the last one wins.
			for (int q = 0; q < trackSelections.length; q++) {
				Log.e("ExoPlayer2Native", "Selection: " + q);
				TrackSelection selection = trackSelections.get(q);
				if (selection != null) {
					for (int qf = 0; qf < selection.length(); qf++) {
						Format sa = selection.getFormat(qf);
						if (sa.sampleMimeType.startsWith("video/")) {
							tracksV = selection.getTrackGroup();
							formatV = selection.getIndexInTrackGroup(qf);
						}
						else if (sa.sampleMimeType.startsWith("audio/")) {
							tracksA = selection.getTrackGroup();
							formatA = selection.getIndexInTrackGroup(qf);
						}
						else if (sa.sampleMimeType.startsWith("text/")) {
							tracksT = selection.getTrackGroup();
							formatT = selection.getIndexInTrackGroup(qf);
						}
						Log.e("ExoPlayer2Native", "Selected format: " + sa.sampleMimeType + " tg: " + selection.getTrackGroup() + " index:" + selection.getIndexInTrackGroup(qf));
					}
				}
			}

			// Second pass: flattens every format of each type into its list and records where the
			// selected one lands. Example: audio groups with 2 and 1 formats, with the single one
			// selected, give selectedAudioIndex 2.
			for (int k = 0; k < trackGroups.length; k++) {
				TrackGroup tg = trackGroups.get(k);
				for (int j = 0; j < tg.length; j++) {
					Format fmt =tg.getFormat(j);
					if (fmt.sampleMimeType.startsWith("video/")) {
						if (tg.equals(tracksV) && j == formatV)
							selectedVideoIndex = videoTracks.size();
						videoTracks.add(fmt);
					}
					else if (fmt.sampleMimeType.startsWith("audio/")) {
						if (tg.equals(tracksA) && j == formatA)
							selectedAudioIndex = audioTracks.size();
						audioTracks.add(fmt);
					}
					else if (fmt.sampleMimeType.startsWith("text/")) {
						if (tg.equals(tracksT) && j == formatT)
							selectedSubtitleTrackIndex = subtitleTracks.size();
						subtitleTracks.add(fmt);
					}
				}
			}
			Log.d("ExoPlayer2Native", "Selected video: " + selectedVideoIndex + " out of " + videoTracks.size());
			Log.d("ExoPlayer2Native", "Selected audio: " + selectedAudioIndex + " out of " + audioTracks.size());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (listener != null)
			listener.onTracksChanged();
		// open subtitle source
		if (subtitleSource == null) {
			subtitleSource = sourceFactory.getMkvSession();
			if (subtitleSource != null) {
				subtitleSource.setListener(this);
				subtitleSource.start();
			}
		}
	}

	@Override
	public void onTimeout(long time)
	{
		try
		{
			// Callback from seekHelper that performs the seek delayed by seekTo.
			if (player != null && prepared)
				player.seekTo((int) time);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean togglePlayPause()
	{
		if (prepared)
		{
			try
			{
				if (playing)
					player.setPlayWhenReady(false);
				else
					player.setPlayWhenReady(true);
				// The flag is flipped only after the player call succeeds, and the broadcast then
				// reports the new paused state.
				playing = !playing;
				reportAirplay((int)player.getCurrentPosition()); // Report after - state, change position
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
		// Before prepare, this returns the current flag without changing it.
		return playing;
	}

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	@Override
	public void pause()
	{
		if (prepared)
		{
			try
			{
				player.setPlayWhenReady(false);
				playing = false;
				reportAirplay((int)player.getCurrentPosition()); // Report after - state, change position
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stop() {
		if (player != null) {
			try
			{
				// Errors from stopping or releasing are ignored so that both steps are tried.
				player.stop();
			} catch (Exception e)
			{}
		}
		if (mediaSource != null)
		{
			try
			{
				mediaSource.releaseSource(null);
			} catch (Exception e)
			{}
		}
		// prepared stays set, so seeks and position queries still go to the player.
		playing = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void seekTo(int posMs)
	{
		// Only starts the delay helper; the player seek happens later in onTimeout.
		if (player != null && prepared)
			seekHelper.start(posMs);
	}

	@Override
	public void setExternalAudio(String url)
	{
	}

	@Override
	public void release()
	{
		// Set before teardown so that a prepareEngine still to come returns without building a
		// player.
		released = true;
		synchronized (this)
		{
			try
			{
				// The player is torn down in its own try block, so a failure there does not skip
				// freeing the source and the proxy.
				player.removeListener(this);
				player.release();
				player = null;
			} catch (Exception e)
			{}
			try {
				//
				window = null;
				if (sourceFactory != null)
					sourceFactory.release();
				sourceFactory = null;
				mediaSource = null;
				prepared = false;
				playing = false;
				// Resets the proxy config to the same empty values used on connect.
				if (proxyService != null)
				{
					MediaProxyService.ProxyConfig config = proxyService.new ProxyConfig();
					config.label = "";
					config.timeout = 0;
					config.port = 0;
					proxyService.setConfig(config);
				}
				if (serviceConnection != null)
				{
					// The cache is stopped before the service is unbound, while proxyService is
					// still reachable.
					if (proxyService != null)
						proxyService.stopCache();
					unbindProxy();
				}
				if (subtitleSource != null)
					subtitleSource.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try {
				// The display mode helper is released last, in its own try block.
				if (notifier != null) {
					notifier.release();
					notifier = null;
				}
			} catch (Exception e) {

			}
		}
	}

	private void unbindProxy() {
		if (serviceConnection != null)
		{
			try
			{
				// Failures are only logged; the connection is cleared either way so a later
				// setDataSource binds again.
				context.unbindService(serviceConnection);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		serviceConnection = null;
	}

	@Override
	public boolean isSpeedSupported()
	{
		// Speed follows whether the engine decodes audio itself; with no engine, true is returned.
		if (engine != null)
			return engine.isAudioDecoded();
		return true;
	}

	private void updateTitleFromMetadata() {
		// check title
		if (!hasForcedTitle)
		{
			String artist = engine.getTrackMetadata(-1, "artist");
			if (artist != null)
			{
				if (artist.length() == 0)
					artist = null;
			}
			String pTitle = engine.getTrackMetadata(-1, "title");
			if (pTitle != null) {
				if (pTitle.length() == 0)
					pTitle = null;
			}
			if (artist != null && pTitle != null)
			{
				artist += " - " + pTitle;
				title = artist;
			}
			else if (artist == null)
			{
				if (pTitle != null)
					title = pTitle;
			}
			else
				title = artist;
			Log.i("ExoPlayer2Native", "force: " + title);
		}
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public void setPlaybackSpeed(float speed)
	{
		// Speed changes only after a player exists; earlier calls are dropped.
		if (player != null)
			player.setPlaybackParameters(new PlaybackParameters(speed));
	}

	@Override
	public float getAspectRatio() {
		// Pixel aspect read from the engine on READY; 0 until then.
		return pixelAspect;
	}

	private void reportAirplay(int position) {
		// ******** Airplay *****
		if (proxyService != null) {
			MediaProxyService.ProxyConfig config = proxyService.new ProxyConfig();
			config.label = uri.toString();
			config.port = (int) player.getDuration();
			config.timeout = position;
			config.enabled = !playing; // If not playing
			proxyService.setConfig(config);

			Intent intent = new Intent();
			// The same values are broadcast as url, dur, pos and paus extras.
			intent.setAction("net.dramezo.airplay.action.AIRPLAY_REPORT");
			intent.putExtra("url", config.label);
			intent.putExtra("dur", config.port);
			intent.putExtra("pos", (int)config.timeout);
			intent.putExtra("paus", config.enabled);
			context.sendBroadcast(intent);
		}
	}

	// *************** exo events

	@Override
	public void onIsLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
		// Only READY and ENDED are handled; buffering and idle do nothing.
		switch (playbackState) {
			case Player.STATE_BUFFERING:
				break;
			case Player.STATE_READY: {
				// Check video/audio
				int w = engine.getVideoWidth();
				int h = engine.getVideoHeight();
				float pa = engine.getVideoAspectRatio();
				Log.d("ExoPlayer2Native", "Video Size: " + w + "x" + h + ", aspect: " + pa);
				videoHeight = h;
				videoWidth = w;
				pixelAspect = pa;
				frameRate = engine.getVideoFrameRate();
				hdr = engine.isVideoHdr();
				// Media with zero width and height is marked audio-only.
				audioOnly = w == 0 && h == 0;
				// notify now
				if (listener != null && !initialSeekDone)
					listener.onStarted();
				if (!initialSeekDone) {
					if (pendingSeekPercent > 0) {
						initialSeekDone = true;
						if (pendingSeekPercent < 100)
							pendingSeekPercent = pendingSeekPercent * (int) player.getDuration() / 100;
						player.seekTo(pendingSeekPercent);
					}
				}
				// This is set even when there is no start position, so onStarted and the initial
				// seek never run again on later READY states, such as after a rebuffer or a seek.
				initialSeekDone = true;
				break;
			}
			case Player.STATE_ENDED: {
				// Reported each time the player reaches the end state.
				listener.onEnded();
				break;
			}
		}
	}

	@Override
	public boolean isReleased() {
		return released;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onPlayerError(PlaybackException error) {
		// Only ExoPlaybackException errors are reported; each type is given a prefix and its
		// cause's message.
		if (error instanceof ExoPlaybackException) {
			ExoPlaybackException ee = (ExoPlaybackException) error;
			Exception ex = ee;
			String result = "";
			switch (ee.type) {
				case ExoPlaybackException.TYPE_RENDERER:
					result = "Exo2 Renderer: " + ee.getRendererException().getMessage();
					break;
				case ExoPlaybackException.TYPE_SOURCE:
					// For source errors the message comes from the source exception, not the
					// wrapper.
					ex = ee.getSourceException();
					result = "Exo2 Source: " + ex.getMessage();
					break;
				case ExoPlaybackException.TYPE_REMOTE:
					result = "Exo2 Remote: " + ex.getMessage();
					break;
				case ExoPlaybackException.TYPE_UNEXPECTED:
					result = "Exo2 Unexpected: " + ee.getUnexpectedException().getMessage();
					break;
				default:
					result = "Exo2 Unknown: " + ex.getMessage();
			}
			listener.onError(new PlaybackError(result));
		}
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		Log.i("ExoPlayer2Native", "Playback parameters changed");
	}

	@Override
	public void onRenderedFirstFrame() {
	}

	@Override
	public void onVideoSizeChanged(VideoSize videoSize) {
		Log.i("ExoPlayer2Native", "Video size changed!");

	}

	// *************** ---- end exo events

	void startNotifier()
	{
		// Requests a display mode for the video width and frame rate; the callback
		// onDisplayModeSwitched then builds the player, so this needs the engine from the prepare
		// task.
		notifier = new DisplayModeHelper(context);
		notifier.switchMode(window, engine.getVideoWidth(), engine.getVideoFrameRate(), this);
	}
}
