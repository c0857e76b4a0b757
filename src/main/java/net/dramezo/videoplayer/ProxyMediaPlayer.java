/*
 * Plays a media URI on an Android MediaPlayer, which is a vendor extension class when one can be
 * loaded, and pulls subtitles, chapters and track details from side sources. A URI on plain http
 * goes straight to the player, while any other source is handed to the bound MediaProxyService and
 * played back through its loopback stream URL. setDataSource starts the flow: the first call binds
 * the service and opening waits for the connection, and each later call reopens at once.
 * onPrepared then opens the optional Matroska session, reads the track lists and starts playback.
 * Polling getCurrentPosition drives subtitle cues, proxy status updates and Matroska position
 * updates.
 */
package net.dramezo.videoplayer;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.Window;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.matroska2.MkvSession;
import app.matroska2.StreamInfo;
import app.mediaengine.DeviceMediaProfile;
import app.stream2.DataSource;
import app.stream2.StreamFactory;
import app.subtitle.SrtParser;
import app.subtitle.SubtitleList;
import app.subtitle.SubtitleParser;
import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ProxyMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MkvSession.MkvListener, MediaPlayer.OnInfoListener, VideoPlayerApi, SleepTimer.TimeoutListener {
	
	/**
	 * Holds the object created by createMediaPlayer and is released on error or release; every
	 * playback call goes through it.
	 */
	private MediaPlayer mediaPlayer;
	private Context context = null;
	private SharedPreferences preferences = null;
	private ServiceConnection serviceConnection = null;
	private MediaProxyService proxyService;
	private MkvSession mkvSource = null;
	private Uri uri = null;
	private String contentType = null;
	/**
	 * Set only in onPrepared and cleared on reset or release; play, pause, seeks and position
	 * queries do nothing or return defaults while it is false.
	 */
	private boolean prepared = false;
	/**
	 * Tracks the pause/play state this class asked for, not the player's own state;
	 * getCurrentPosition sends its inverse to the proxy.
	 */
	private boolean playing = false;
	private String title = "";
	/**
	 * Holds a value from 1 to 99 as a percentage of the duration, or a larger value as
	 * milliseconds; 0 means start from the beginning.
	 */
	private int startPosition = 0;
	/**
	 * True once the player reports a 0x0 video size, which is how isAudioOnly tells audio-only
	 * media.
	 */
	private boolean noVideo = false;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Set only by onError, so isReleased turns true after a player error and not after release().
	 */
	private boolean released = false;
	private HashMap<String,String> headers = null;
	private String subtitleUrl = null;
	private SubtitleList activeSubtitle = null;
	/**
	 * Uses -1 for subtitles off, 0 for the external SRT list, and n for embedded track n-1 of
	 * streamInfo.
	 */
	private int activeSubtitleIndex = -1;
	private SubtitleList externalSubtitle = null;
	/**
	 * Holds the cue array last sent to the listener, so updateSubtitles can skip notifications
	 * while the same lines stay on screen.
	 */
	private SubtitleList.Line[] lastCues = null;
	private String subtitleCharset = null;
	private VideoPlayerApi.VideoPlayerListener listener;
	private Object extPlayer;
	/**
	 * Added to the playback position before cue lookup, so it uses the same millisecond unit as
	 * the position.
	 */
	private int subtitleDelay = 0;
	private StreamInfo streamInfo = null;
	
	/**
	 * Defers seeks: seekTo arms this timer with the target, and onTimeout performs the real player
	 * seek. While it is active, the target stands in for the reported position.
	 */
	SleepTimer playbackClock = new SleepTimer(this);

	private ArrayList<AudioTrack2> audioTracks = new ArrayList<AudioTrack2>();
	private ArrayList<VideoTrack> videoTracks = new ArrayList<VideoTrack>();
	/**
	 * Holds a position in audioTracks rather than a stream id; -1 makes getSelectedAudioIndex ask
	 * the player again.
	 */
	private int selectedAudioIndex = -1;
	private int selectedVideoIndex = -1;

	class AudioTrack2 {
		/**
		 * Holds the vendor stream id, or the platform track index when no vendor entry matched;
		 * selectAudioTrack passes it to the player.
		 */
		int index = -1;
		String language = "";
		String codec = "unknown";
		int channels = -1;
		int sampleRate = -1;
	}
	
	class VideoTrack {
		int index = -1;
		String codec = "unknown";
		int width = 0;
		int height = 0;
	}
	
	/**
	 * Preferences are read here once and later consulted in openSource and onPrepared. The
	 * listeners are registered before any source is set, so all player callbacks reach this
	 * object.
	 */
	public ProxyMediaPlayer(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		mediaPlayer = createMediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
	}
	
	private void bindProxyService() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder binder) {
				// The proxy is reset to an empty config and then the pending source is opened.
				// This is the only path by which the first setDataSource call actually starts
				// loading.
				proxyService = ((MediaProxyService.LocalBinder) binder).getService();
				MediaProxyService.ProxyConfig config = proxyService.new ProxyConfig();
				config.label = "";
				config.timeout = 0;
				config.port = 0;
				proxyService.setConfig(config);
				openSource();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				proxyService = null;
				Log.d("MPProxy", "SERVICE DISCONNECTED!");
			}
		};

		Intent intent = new Intent(context, MediaProxyService.class);
		// Binding is asynchronous, so proxyService stays null until onServiceConnected runs.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	
	private MediaPlayer createMediaPlayer() {
		MediaPlayer player = null;
		try {
			// extPlayer is kept so that loadTrackInfo can call vendor-only methods.
			Class<?> clz = Class.forName("com.droidlogic.app.MediaPlayerExt");
			extPlayer = clz.newInstance();
			player = (MediaPlayer) extPlayer;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Without the vendor class the platform player plays, and loadTrackInfo finds no vendor
		// methods on it, so it builds the tracks from the platform list.
		if (player == null)
			extPlayer = player = new MediaPlayer();
		return player;
	}
	
	/**
	 * Maps a stream id to its position in audioTracks, or -1 when no track has that id.
	 */
	private int indexOfAudioTrack(int streamId) {
		for (int i = 0; i < audioTracks.size(); i++) {
			if (audioTracks.get(i).index == streamId) return i;
		}
		return -1;
	}
	
	
	// Returns the index of the chapter that contains the given position, or -1
	private int findChapterIndex(int position) {
		if (mkvSource == null) return -1;
		StreamInfo info = mkvSource.getStreamInfo();
		if ((info.chapters == null) || (info.chapters.length == 0)) return -1;		
		for (int i = 0; i < info.chapters.length; i++) {
			if (info.chapters[i].startTime > position) return i - 1;
		}
		return info.chapters.length - 1;
	}
	
	private int indexOfVideoTrack(int streamId) {
		for (int i = 0; i < videoTracks.size(); i++) {
			if (videoTracks.get(i).index == streamId) return i;
		}
		return -1;
	}
	
	/**
	 * Reads a field declared directly on the object's own class by name, without making it
	 * accessible, so a field the caller may not access throws IllegalAccessException.
	 */
	private Object getHiddenField(String field, Object obj) throws IllegalAccessException, NoSuchFieldException {
		Field f = obj.getClass().getDeclaredField(field);
		return f.get(obj);
	}

	private void openSource() {
		// A seek still pending from the previous source is dropped before the player is reset.
		playbackClock.cancel();
		String source;
		try {
			// The reset returns the player to its idle state so that setDataSource may be called
			// again. If it throws, nothing is opened.
			mediaPlayer.reset();
			prepared = false;
			source = "";
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		try {
			activeSubtitle = null;
			if (uri.getScheme() == null)
				uri = Uri.parse("file://" + uri.toString());
			// Only the exact scheme http plays directly. https, file and every other scheme take
			// the proxy branch.
			if (uri.getScheme().equals("http")) {
				Log.d("MPProxy", "Opening HTTP url: " + uri.toString());
				source = uri.toString();
				if (subtitleUrl != null) {
					// Load the external subtitle from the given URL
					new AsyncTask<String, String, Integer>() {
						@Override
						protected Integer doInBackground(String... params) {
							String subtitle = subtitleUrl;
							Log.d("MPProxy", "Try to open subtitle: " + subtitle);
							DataSource src = StreamFactory.openLocation(subtitle);
							SubtitleList sub;
							if (src != null) {
								SubtitleParser srt = new SrtParser();
								if (subtitleCharset != null)
									srt.setEncoding(subtitleCharset);
								sub = srt.parse(src);
								if ((sub != null) && (sub.size() > 0)) {
									Log.d("MPProxy", "SRT subtitle opened:" + subtitle);
									externalSubtitle = sub;
									activeSubtitle = externalSubtitle;
									activeSubtitleIndex = 0;
								}
							} else {
								Log.d("MPProxy", "External subtitles not found");
							}
							return null;
						}
					}.execute(uri.toString());
				}
			} else {
				Log.d("MPProxy", "Opening over proxy: " + uri.toString());
				// The proxy is told which URI to serve before the player is pointed at the
				// loopback address.
				proxyService.updateCache(uri.toString());
				new AsyncTask<String, String, Integer>() {
					@Override
					protected Integer doInBackground(String... params) {
						String subtitle;
						if (subtitleUrl != null) {
							subtitle = subtitleUrl;
						} else {
							// Look for a .srt file next to the media file
							subtitle = params[0];
							int n = subtitle.indexOf('?');
							String query = "";
							if ((n > 0) && (n < subtitle.length()-1)) {
								query = "?" + subtitle.substring(n+1);
								subtitle = subtitle.substring(0, n);
							}
							n = subtitle.lastIndexOf('.');
							if (n > 0) subtitle = subtitle.substring(0,n)+".srt" + query;
							else subtitle = subtitle + ".srt";
						}
						Log.d("MPProxy", "Try to open subtitle: " + subtitle);
						DataSource src = StreamFactory.openLocation(subtitle);
						SubtitleList sub;
						if (src != null) {
							SubtitleParser srt = new SrtParser();
							if (subtitleCharset != null)
								srt.setEncoding(subtitleCharset);
							sub = srt.parse(src);
							if ((sub != null) && (sub.size() > 0)) {
								Log.d("MPProxy", "SRT subtitle opened:" + subtitle);
								externalSubtitle = sub;
								activeSubtitle = externalSubtitle;
								activeSubtitleIndex = 0;
							}
						} else {
							Log.d("MPProxy", "External subtitles not found");
						}
						return null;
					}
				}.execute(uri.toString());
				// The player reads the proxied content from this fixed local URL instead of the
				// original URI.
				source = "http://127.0.0.1:8087/stream/";
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		Log.d("MPProxy", "Prepare...");
		final String fsource = source;
		AsyncTask<String, Boolean, Boolean> initTask = new AsyncTask<String, Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				try {
					// With nolocalproxy set, a local file is given to the player directly, but the
					// proxy cache was still updated above.
					if (preferences.getBoolean("nolocalproxy", false) && ((uri.getScheme() == null) || (uri.getScheme().equals("file")))) {
						Log.d("MPProxy", "Set local source: " + uri.toString());
						mediaPlayer.setDataSource(context, Uri.parse(uri.toString()), headers);						
					} else {
						mediaPlayer.setDataSource(context, Uri.parse(params[0]), headers);
					}
					// setDataSource may block on I/O, so both calls run on the background thread.
					// Completion arrives later through onPrepared or onError.
					mediaPlayer.prepareAsync();
					return true;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean set) {
				// A source the player can't take fails as the player's own errors do.
				if (!set)
					onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
		};
		initTask.execute(fsource);
	}

	/**
	 * Leaves serviceConnection null even if unbinding throws, so the next setDataSource binds
	 * again.
	 */
	private void unbindProxyService() {
		if (serviceConnection != null) {
			try {
				context.unbindService(serviceConnection);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		serviceConnection = null;
	}

	@Override
	public void setSurface(Surface surface) {
		Log.d("MPProxy", "Setting Surface");
		mediaPlayer.setSurface(surface);
	}
	
	@Override
	public String getSelectedAudioName() {
		// Formats the track as "codec, channels Ch (Language)". A track known only from the
		// platform list keeps its defaults and shows "unknown, -1 Ch". Any failure, including no
		// selection, yields the empty string.
		String result = "";
		int idx;
		try {
			idx = getSelectedAudioIndex();
			if (idx >= 0) {
				AudioTrack2 info = audioTracks.get(idx);
				String name;
				if (info.codec != null) name = info.codec + ", " + info.channels + " Ch";
				else name = context.getResources().getString(R.string.mp_unknown);
				// Locale lower-cases the code, so a code such as ENG is shown as its display name
				// in the device language.
				String language = info.language.toUpperCase();
				try {
					Locale loc = new Locale(language);
					language = loc.getDisplayLanguage();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				result = name + " ("+language+")";
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void stop() {
		try {
			mediaPlayer.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		playing = false;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public boolean onStreamInfo(StreamInfo streamInfo) {
		this.streamInfo = streamInfo;
		if (!streamInfo.title.equals(""))
			title = this.streamInfo.title + " (" + this.title + ")";
		if (streamInfo.subtitleTracks.length > 0) {
			int i = 0;
			for (StreamInfo.SubtitleTrack track: streamInfo.subtitleTracks) {
				if (track.isDefault) {
					activeSubtitle = track.subtitles;
					activeSubtitleIndex = i + 1;
				}
				i++;
			}
		}
		return true;
	}
	
	@Override
	public void setPreferredTracks(int audioId, int subtitleId) {
		
	}

	@Override
	public void selectAudioTrack(int index) {
		// Out-of-range positions are ignored. A valid one sends the track's stream id to the
		// player and records the list position.
		if ((index >= 0) && (index < audioTracks.size())) {
			mediaPlayer.selectTrack(audioTracks.get(index).index);
			selectedAudioIndex = index;
		}
	}

	@Override
	public int getAudioTrackCount() {
		return audioTracks.size();
	}

	/**
	 * Rebuilds the track lists for the source just prepared, in two passes. The vendor
	 * getMediaInfo results, read through reflection, give codec, channels, sample rate and video
	 * size keyed by stream id. The platform track list then decides which audio tracks exist:
	 * track i takes the vendor entry whose id equals i, and otherwise a bare entry, with the
	 * language always from the platform. If any reflective step fails, the vendor pass stops and
	 * the platform pass still runs, so video details may be missing.
	 */
	void loadTrackInfo() {
		HashMap<Integer,AudioTrack2> audioList = new HashMap<Integer,AudioTrack2>();
		// The tracks and the selection are those of the source just prepared.
		audioTracks.clear();
		videoTracks.clear();
		selectedAudioIndex = -1;
		selectedVideoIndex = -1;
		try {
			Method m = extPlayer.getClass().getMethod("getMediaInfo");
			Object info = m.invoke(extPlayer);
			Object[] audio = (Object[])getHiddenField("audioInfo", info);
			for (Object trk : audio) {
				int streamId = (Integer)getHiddenField("index", trk);
				int aformat = (Integer)getHiddenField("aformat", trk);
				int channel = (Integer)getHiddenField("channel", trk);
				int sampleRate = (Integer)getHiddenField("sample_rate", trk);
				// MIME_NAMES may have no entry for the mapped type, leaving codec null, and the
				// name methods then show the unknown-string resource.
				String codec = DeviceMediaProfile.MIME_NAMES.get(mapAudioCodec(aformat));
				AudioTrack2 obj = new AudioTrack2();
				obj.index = streamId;
				obj.codec = codec;
				obj.channels = channel;
				obj.sampleRate = sampleRate;
				audioList.put(streamId, obj);
			}
			Object[] video = (Object[])getHiddenField("videoInfo", info);
			for (Object trk : video) {
				int streamId = (Integer)getHiddenField("index", trk);
				String vformat = (String)getHiddenField("vformat", trk);
				int width = (Integer)getHiddenField("width", trk);
				int height = (Integer)getHiddenField("height", trk);
				VideoTrack track = new VideoTrack();
				track.index = streamId;
				track.codec = DeviceMediaProfile.MIME_NAMES.get(mapVideoCodec(vformat));
				track.width = width;
				track.height = height;
				videoTracks.add(track);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}		
		// Runs after prepare, because the platform only returns track information for a prepared
		// player.
		MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
		for (int i = 0; i < trackInfo.length; i++) {
			MediaPlayer.TrackInfo info = trackInfo[i];
			if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
				AudioTrack2 track;
				if (audioList.containsKey(i)) {
					track = audioList.get(i);
				} else {
					track = new AudioTrack2();
					track.index = i;
				}
				track.language = info.getLanguage();
				audioTracks.add(track);
			}
		}
	}
	
	@Override
	public void setSurfaceView(SurfaceView surfaceView) {
		
	}

	@Override
	public String getSelectedSubtitleName() {
		// Follows the activeSubtitleIndex convention. An embedded track is shown as "codecid
		// (Language)", and a failure leaves the partial or empty result.
		if (activeSubtitleIndex == -1) {
			return context.getResources().getString(R.string.mp_disabled);
		}
		if (activeSubtitleIndex == 0) {
			return context.getResources().getString(R.string.mp_ext_srt);
		}
		String result = "";
		try {
			result = streamInfo.subtitleTracks[activeSubtitleIndex-1].codecId.toLowerCase() + " (";
			String language = streamInfo.subtitleTracks[activeSubtitleIndex-1].language.toUpperCase();
			try {
				Locale loc = new Locale(language);
				language = loc.getDisplayLanguage();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			result += language;
			result += ")";
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void setWindow(Window window) {
		
	}
	
	@Override
	public int getSubtitleTrackCount() {
		// Counts the external file as one track plus every embedded track. With no external file,
		// the embedded tracks still use indexes 1..n.
		int tracks = 0;
		if (externalSubtitle != null) tracks = 1;
		if ((streamInfo != null) && (streamInfo.subtitleTracks.length > 0))
				tracks += streamInfo.subtitleTracks.length;
		return tracks;
	}

	@Override
	public void release() {
		// Synchronized on this object so that release does not overlap itself. The proxy config is
		// cleared before the cache is stopped and the service unbound.
		synchronized (this) {
			mediaPlayer.release();
			prepared = false;
			playing = false;
			if (proxyService != null) {
				MediaProxyService.ProxyConfig config = proxyService.new ProxyConfig();
				config.label = "";
				config.timeout = 0;
				config.port = 0;
				proxyService.setConfig(config);
			}
			if (serviceConnection != null) {
				if (proxyService != null)
					proxyService.stopCache();
				unbindProxyService();
			}
			if (mkvSource != null) {
				mkvSource.close();
			}
		}
	}
	
	// Maps the vendor audio format id to an audio MIME type
	public String mapAudioCodec(int aformat) {
		String codec = "";
		switch (aformat) {
		case 0:
		case 26:
		case 27:
			codec = "mpeg";
			break;
		case 3:
			codec = "ac3";
			break;
		case 2:
		case 19:
			codec = "mp4a-latm";
			break;
		case 6:
			codec = "vnd.dts";
			break;
		case 8:
			codec = "flac";
			break;
		case 14:
		case 15:
		case 28:
			codec = "x-ms-wma";
			break;
		case 17:
			codec = "alac";
			break;
		case 18:
			codec = "vorbis";
			break;
		case 20:
			codec = "ape";
			break;
		case 21:
			codec = "eac3";
			break;
		case 25:
			codec = "true-hd";
			break;
		case 1:
		case 7:
		case 10:
		case 16:
			codec = "raw";
			break;
		default:
			codec = "unknown";
		}
		return "audio/" + codec;
	}
	
	@Override
	public boolean isPrepared() {
		return prepared;
	}

	@Override
	public String getAudioTrackName(int i) {
		String result = "";
		try {
			// Follows the same formatting as getSelectedAudioName. An index past the end throws
			// inside the try, and the method returns the empty string.
			if (i >= 0) {
				AudioTrack2 info = audioTracks.get(i);
				String name;
				if (info.codec != null) name = info.codec + ", " + info.channels + " Ch";
				else name = context.getResources().getString(R.string.mp_unknown);
				String language = info.language.toUpperCase();
				try {
					Locale loc = new Locale(language);
					language = loc.getDisplayLanguage();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				result = name + " ("+language+")";
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	@Override
	public boolean hasExternalSubtitles() {
		if (externalSubtitle != null)
			return true;
		return false;
	}

	@Override
	public int nextSubtitleTrack() {
		if ((streamInfo == null) || (streamInfo.subtitleTracks.length == 0)) {
			if (externalSubtitle != null) {
				if (activeSubtitleIndex == 0) {
					activeSubtitleIndex = -1;
					activeSubtitle = null;
					return -1;
				} else {
					activeSubtitle = externalSubtitle;
					activeSubtitleIndex = 0;
					return 0;
				}
			} else {
				activeSubtitleIndex = -1;
				activeSubtitle = null;
				return -1;
			}
		}
		int next = activeSubtitleIndex + 1;
		if (next == 0) {
			if (externalSubtitle != null) {
				activeSubtitle = externalSubtitle;
				activeSubtitleIndex = 0;
				return 0;
			}
			next++; // Go to 1st item
		}
		if (next > streamInfo.subtitleTracks.length) {
			activeSubtitle = null;
			activeSubtitleIndex = -1;
			return -1;
		}
		activeSubtitle = streamInfo.subtitleTracks[next-1].subtitles;
		activeSubtitleIndex = next;
		return activeSubtitleIndex;
	}

	@Override
	public void setExternalAudio(String url) {
		
	}
	
	/**
	 * Maps the vendor video format name to a MIME subtype under video/; all three H264 variants
	 * map to avc, and any other name gives video/unknown.
	 */
	public String mapVideoCodec(String vformat) {
		String codec = "";
		if (vformat.equals("VFORMAT_MPEG12")) codec = "mpeg";
		else if (vformat.equals("VFORMAT_MPEG4")) codec = "mp4v-e";
		else if (vformat.equals("VFORMAT_H264")) codec = "avc";
		else if (vformat.equals("VFORMAT_MJPEG")) codec = "mjpeg";
		else if (vformat.equals("VFORMAT_VC1")) codec = "vc1";
		else if (vformat.equals("VFORMAT_H264MVC")) codec = "avc";
		else if (vformat.equals("VFORMAT_H264_4K2K")) codec = "avc";
		else if (vformat.equals("VFORMAT_HEVC")) codec = "hevc";
		else codec = "unknown";
		return "video/" + codec;
	}

	@Override
	public boolean isSpeedSupported() {
		return false;
	}

	@Override
	public String getChapterName(int i) {
		// Chapters come only from the Matroska session, so without it every name is empty.
		if (mkvSource == null) return "";
		StreamInfo.Chapter[] chapters = mkvSource.getStreamInfo().chapters;
		if ((chapters == null) || (chapters.length == 0)) return "";		
		if ((i >= 0) && (i < chapters.length))
			return chapters[i].title;
		return "";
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
		if (prepared) {
			try {
				mediaPlayer.start();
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
	public void setDataSource(Uri uri, String title) {
		this.uri = uri;
		if (title != null)
			this.title = title;
		else
		try {
			this.title = uri.getPathSegments().get(uri.getPathSegments().size()-1);
		} catch (Exception ex) {
			this.title = context.getResources().getString(R.string.mp_unknown);
		}
		if (serviceConnection == null)
			bindProxyService();
		else
			openSource();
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
		if ((mediaPlayer != null) && (prepared)) {
			try {
				int position = 0;
				if (playbackClock.isActive()) {
					position = (int)playbackClock.getPosition();
				} else {
					position = mediaPlayer.getCurrentPosition();
				}
				updateSubtitles(position);
				if (proxyService != null) {
					MediaProxyService.ProxyConfig config = proxyService.new ProxyConfig();
					config.label = uri.toString();
					config.port = mediaPlayer.getDuration();
					config.timeout = position;
					config.enabled = !playing;
					proxyService.setConfig(config);
				}			
				if (mkvSource != null)
					mkvSource.updatePosition(position);
				return position;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return 0;
			}
		}		
		return 0;
	}

	@Override
	public int getDuration() {
		if ((mediaPlayer != null) && (prepared)) {
			try {
				return mediaPlayer.getDuration();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	@Override
	public int getBufferedPosition() {
		return 0;
	}

	@Override
	public String getSubtitleTrackName(int i) {
		String result = "";
		if (i == -1) {
			return context.getResources().getString(R.string.mp_disabled);
		}
		if (i == 0) {
			return context.getResources().getString(R.string.mp_ext_srt);
		}
		try {
			result = streamInfo.subtitleTracks[i-1].codecId.toLowerCase() + " (";
			String language = streamInfo.subtitleTracks[i-1].language.toUpperCase();
			try {
				Locale loc = new Locale(language);
				language = loc.getDisplayLanguage();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			result += language;
			result += ")";
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public boolean isPlaying() {
		if ((mediaPlayer != null) && (prepared)) {
			try {
				return mediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public void toggleExternalAudio() {
		// Do Nothing
	}

	@Override
	public void setStartPercent(int percent) {
		startPosition = percent;
	}

	@Override
	public int nextChapter() {
		int i = findChapterIndex(getCurrentPosition()) + 1;
		if (mkvSource == null) return -1;
		StreamInfo.Chapter[] chapters = mkvSource.getStreamInfo().chapters;
		if ((chapters != null) && (i < chapters.length))
			try {
				seekTo((int)chapters[i].startTime);
				return i;
			} catch (Exception ex) {
				return -1;
			}
		return -1;
	}

	@Override
	public int shiftSubtitleOffset(int direction) {
		subtitleDelay += direction;
		return subtitleDelay;
	}
	
	/**
	 * Delivers cues by change only: the listener hears null once when the cues end, and a new
	 * array only when its length or any element reference differs from the last one sent. The
	 * listener must be set before the first call with an active subtitle list.
	 */
	public void updateSubtitles(int position) {
		SubtitleList sub;
		position += subtitleDelay;
		sub = activeSubtitle;
		if (sub != null) {
			SubtitleList.Line[] cue = sub.findLinesAt(position); 
			if (cue == null) {
				if (lastCues != null) {
					lastCues = null;
					listener.onSubtitleLines(null, activeSubtitle);
				}
			} else {
				boolean notSame = false;
				if ((lastCues != null) && (lastCues.length == cue.length)) {
					for (int i = 0; i < cue.length; i++) {
						if (lastCues[i] != cue[i]) {
							notSame = true;
						}
					}
				} else 
					notSame = true;
				if (notSame) {
					lastCues = cue;
					listener.onSubtitleLines(cue, activeSubtitle);
				}
			}
		}
	}
	
	@Override
	public int getSubtitleIndex() {
		return activeSubtitleIndex;
	}

	@Override
	public int getSelectedAudioIndex() {
		if (selectedAudioIndex == -1) {
			// Resolved lazily from the player's selected stream id. If no list entry matches, -1
			// stays and the player is asked again on the next call.
			selectedAudioIndex = indexOfAudioTrack(mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
		}
		return selectedAudioIndex;
	}

	@Override
	public void setForcedSubtitle(String uri) {
		subtitleUrl = uri;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d("MPProxy", "Buffering: " + percent + "%");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		listener.onEnded();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("MPProxy", "ERROR!");
		if (!released) {
			listener.onError(null);
			try {
				mediaPlayer.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			released = true;
		}
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int code1, int code2) {
		Log.d("MPProxy", "On info code1:" + code1 + " code2:" + code2);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The MKV session is opened on the same URI and content type only when "mkvext" is on. It
		// supplies chapters and receives position updates.
		if (preferences.getBoolean("mkvext", true)) {
			if (mkvSource != null)
				mkvSource.close();
			mkvSource = MkvSession.open(uri.toString(), contentType, !preferences.getBoolean("cacheDisable", false));
			if (mkvSource != null) {
				mkvSource.setListener(this);
				mkvSource.start();
			}
		}
		Log.d("MPProxy", "Play...");
		if (startPosition > 0) {
			if (startPosition < 100) {
				// For example, 25 with a duration of 7200000 ms seeks to 1800000. A value of 100
				// or more is used as milliseconds unchanged.
				startPosition = startPosition * mediaPlayer.getDuration() / 100;
			}
			mediaPlayer.seekTo(startPosition);
		}
		loadTrackInfo();
		mediaPlayer.start();
		prepared = true;
		playing = true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d("MPProxy", "Video Size: " + width + "x" + height);
		videoHeight = height;
		videoWidth = width;
		// The listener's onStarted fires on every size report, including the one for audio-only
		// media.
		noVideo = ((width == 0) && (height == 0));
		if (listener != null)
			listener.onStarted();
	}

	@Override
	public float getAspectRatio() {
		// Both sizes are 0 until the first size report, and float division then gives NaN.
		return (float)videoWidth / (float)videoHeight;
	}

	@Override
	public boolean hasSubtitles() {
		if (externalSubtitle != null)
			return true;
		if ((streamInfo != null) && (streamInfo.subtitleTracks.length > 0))
			return true;
		return false;
	}

	@Override
	public void pause() {
		if (prepared) {
			try {
				mediaPlayer.pause();
				playing = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void selectSubtitleTrack(int index) {
		// Accepts 0 only when an external file is loaded, and 1..n only when embedded tracks
		// exist. Any other index, including -1, leaves the current selection unchanged.
		if (index == 0) {
			// External
			if (externalSubtitle != null) {
				activeSubtitle = externalSubtitle;
				index = 0;
			} else
				return;
		} else if (streamInfo != null) {
			if ((index > 0) && (index < streamInfo.subtitleTracks.length+1)) {
				activeSubtitle = streamInfo.subtitleTracks[index - 1].subtitles;
			} else
				return;			
		} else {
			return;
		}
		activeSubtitleIndex = index;
	}

	@Override
	public void setSubtitleCharset(String charset) {
		subtitleCharset = charset;
	}

	@Override
	public boolean isExternalAudioActive() {
		return false;
	}
	
	@Override
	public String getVideoInfo() {
		// Returns a single space when no video track can be resolved. Otherwise it gives "codec,
		// widthxheight" for the player's selected video track.
		String res = " ";
		try {
			if (selectedVideoIndex == -1) {
				selectedVideoIndex = indexOfVideoTrack(mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO));
			}
			if ((selectedVideoIndex >= 0) && (selectedVideoIndex < videoTracks.size())) {
				VideoTrack info = videoTracks.get(selectedVideoIndex);
				res = info.codec + ", " + info.width + "x" + info.height;
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
		}
		return res;
	}

	@Override
	public boolean isAudioOnly() {
		return noVideo;
	}

	@Override
	public void seekTo(int position) {
		// Only arms the playback clock. The player actually seeks when onTimeout fires with the
		// target.
		if ((mediaPlayer != null) && (prepared)) {
			playbackClock.start(position);
		}
	}

	@Override
	public void start() {
		if ((mediaPlayer != null) && (prepared)) {
			try {
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void setHttpHeaders(String[] headers) {
		if ((headers != null) && (headers.length > 1)) {
			this.headers = new HashMap<String,String>();
			// Reads alternating name and value entries; an odd trailing entry is dropped, so five
			// entries give two headers. Fewer than two entries keep the previous map.
			for ( int i = 0; i < (headers.length / 2)*2; i+=2) {
				this.headers.put(headers[i], headers[i+1]);
			}
		}
	}

	@Override
	public int previousChapter() {
		// The index steps back from the chapter containing the position, not to its start. At
		// 90000 with starts 0 and 60000, this seeks to chapter 0.
		int i = findChapterIndex(getCurrentPosition()) - 1;
		if (mkvSource == null) return -1;
		StreamInfo info = mkvSource.getStreamInfo();
		if (i >= 0)
			try {
				seekTo((int)info.chapters[i].startTime);
				return i;
			} catch (Exception ex) {
				return -1;
			}
		return -1;
	}

	@Override
	public void setListener(VideoPlayerApi.VideoPlayerListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onTimeout(long msFromStart) {
		try {
			if ((mediaPlayer != null) && (prepared)) {
				mediaPlayer.seekTo((int)msFromStart);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setPlaybackSpeed(float speed) {
		
	}

	@Override
	public boolean togglePlayPause() {
		if (prepared) {
			try {
				if (playing)
					mediaPlayer.pause();
				else
					mediaPlayer.start();
				playing = !playing;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return playing;
	}

	@Override
	public void seekToPosition(int position, boolean instant) {
		if (!instant) {
			seekTo(position);
			return;
		}
		if ((mediaPlayer != null) && (prepared))
			mediaPlayer.seekTo(position);
		playbackClock.cancel();
	}

	@Override
	public boolean isReleased() {
		return released;
	}
}
