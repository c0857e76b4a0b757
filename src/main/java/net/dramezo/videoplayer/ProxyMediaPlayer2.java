/*
 * Wraps one Android MediaPlayer as a VideoPlayerApi that plays a source either directly over HTTP
 * or through a bound MediaProxyService that serves it on a loopback port. setDataSource binds the
 * service on first use, and once it connects, openSource resets the player, loads SRT subtitles in
 * the background, sets the data source and prepares asynchronously. onPrepared then opens an
 * MkvSession for stream info and chapters, applies the start position and starts playback. Each
 * getCurrentPosition call drives subtitle lookup, reports progress to the proxy, updates the MKV
 * session and resyncs an optional separate audio player. Seeks are deferred through a SleepTimer,
 * and subtitle indexes use -1 for off, 0 for the external SRT and 1..n for embedded tracks.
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
import android.widget.Toast;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import diagnostics.FileUrls;
import app.matroska2.MkvSession;
import app.matroska2.StreamInfo;
import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.R;
import app.stream2.DataSource;
import app.stream2.StreamFactory;
import app.subtitle.SrtParser;
import app.subtitle.SubtitleList;
import app.subtitle.SubtitleParser;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ProxyMediaPlayer2 implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,  MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MkvSession.MkvListener, MediaPlayer.OnInfoListener, VideoPlayerApi, SleepTimer.TimeoutListener {

	/**
	 * Created once in the constructor. onError releases it without creating a new one, and
	 * isReleased then reports true.
	 */
	private MediaPlayer mediaPlayer;
	private VideoPlayerApi.VideoPlayerListener listener;
	/**
	 * Null until onServiceConnected runs and again after a disconnect. The non-HTTP branch of
	 * openSource calls it directly, so that branch must not run before the service has connected.
	 */
	private MediaProxyService proxyService;
	private Context context = null;
	private SharedPreferences prefs = null;
	private ServiceConnection serviceConnection = null;
	private MkvSession mkvSession = null;
	private AltAudioPlayer altAudioPlayer = null;
	/**
	 * True while toggleExternalAudio's background search runs, so a second toggle during the
	 * search is ignored.
	 */
	private boolean altLoading = false;
	private String altAudioUrl = null;
	private Uri sourceUri = null;
	private String contentType = null;
	/**
	 * Set true only in onPrepared and cleared by openSource and release. Most controls do nothing
	 * while it is false.
	 */
	private boolean prepared = false;
	/**
	 * Holds the requested play state rather than polling the player. getCurrentPosition sends it
	 * to the proxy as enabled = !playing.
	 */
	private boolean playing = false;
	private String title = "";
	/**
	 * Zero means no start seek. onPrepared treats 1..99 as a percent of the duration and 100 or
	 * more as milliseconds.
	 */
	private int startPosition = 0;
	private boolean audioOnly = false;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private boolean errored = false;
	/**
	 * Key/value pairs built by setHttpHeaders and passed to every setDataSource call. Null sends
	 * no extra headers.
	 */
	private HashMap<String, String> headers = null;
	private String subtitlePath = null;
	private SubtitleList activeSubtitles = null;
	/**
	 * -1 means subtitles are off, 0 means the external SRT list, and n means embedded track n-1 in
	 * streamInfo.subtitleTracks.
	 */
	private int subtitleIndex = -1;
	private SubtitleList externalSubtitles = null;
	/**
	 * The lines last sent to the listener. syncSubtitles compares against them so that unchanged
	 * cues are not sent again.
	 */
	private SubtitleList.Line[] activeCues = null;
	private String subtitleEncoding = null;
	/**
	 * Milliseconds added to the playback position before subtitle lookup. shiftSubtitleOffset
	 * changes it cumulatively.
	 */
	private int subtitleDelay = 0;
	private StreamInfo streamInfo = null;
	
	/**
	 * Registers this object for every player callback. onCompletion and onError call the listener
	 * without a null check, so setListener should run before playback starts.
	 */
	public ProxyMediaPlayer2(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
	}
	
	/**
	 * Holds a pending seek. While it is active, its position is reported in place of the player's,
	 * so the UI shows the seek target before the real seek happens in onTimeout.
	 */
	SleepTimer syncHelper = new SleepTimer(this);
	
	/* PROXY SERVICE LIFECYCLE */

	private void bindProxyService() {
		// The connect callback resets the proxy config to an empty label and zero values, then
		// opens the source. On a first setDataSource, playback therefore starts only after the
		// service is bound.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder arg1) {
				proxyService = ((MediaProxyService.LocalBinder) arg1).getService();
				MediaProxyService.ProxyConfig conf = proxyService.new ProxyConfig();
				conf.label = "";
				conf.timeout = 0;
				conf.port = 0;
				proxyService.setConfig(conf);
				openSource();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				proxyService = null;
				Log.d("MPProxy", "SERVICE DISCONNECTED!");
			}
    	};
    	
    	// BIND_AUTO_CREATE starts the service if it is not running. The connection callback
    	// arrives later, not during this call.
    	context.bindService(new Intent(context, MediaProxyService.class), 
    			serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Exceptions are only logged. Clearing serviceConnection makes the next setDataSource bind
	 * again instead of reopening directly.
	 */
	private void unbindProxyService() {
		if (serviceConnection != null) {
			try {
				context.unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		serviceConnection = null;
	}
	
	/* CHAPTERS-BASED ROUTINES */
	
	private int findChapterIndex(int position) {
		// With chapters starting at 0, 60000 and 120000 and a position of 90000, the loop stops at
		// i=2 and returns 1. A position before the first chapter's start returns -1.
		if (mkvSession == null)
			return -1;
		StreamInfo info = mkvSession.getStreamInfo(); 
		if ((info.chapters == null) || (info.chapters.length == 0))
			return -1;
		// Index of the last chapter that starts at or before the position
		for (int i = 0; i < info.chapters.length; i++) {
			if (info.chapters[i].startTime > position)
				return i - 1;
		}
		return info.chapters.length - 1;
	}
	
	
	/* ALTERNATIVE AUDIO PLAYBACK */
	
	class AltAudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
		
		/**
		 * A new MediaPlayer is created on each prepareAltAudio call. ready turns true only in
		 * onPrepared, so pause, resume and sync do nothing until then.
		 */
		private MediaPlayer player = null;
		private String path = null;
		private boolean ready = false;
		private boolean autoStart = false;
		/**
		 * Milliseconds added to the video position when syncing. shiftAltAudioOffset changes it
		 * cumulatively.
		 */
		private int offset = 0;

		public void pauseAltAudio() {
			if (ready)
				try {
					player.pause();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
		}
		
		public void resumeAltAudio() {
			if (ready)
				try {
					player.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
		}
		
		/**
		 * If the data source fails, the exception is only logged and the player never reaches
		 * onPrepared, so ready stays false.
		 */
		public void prepareAltAudio(String path, boolean autoStart) {
			this.path = path;
			this.player = new MediaPlayer();
			this.player.setOnErrorListener(this);
			this.player.setOnPreparedListener(this);
			this.autoStart = autoStart;
			try {
				// The audio file is requested from the local proxy's file endpoint, with its path
				// URL-encoded as the fileurl query parameter.
				player.setDataSource("http://127.0.0.1:8087/file/?fileurl=" + 
						URLEncoder.encode(path));
				player.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public int addOffset(int value) {
			offset += value;
			return offset;
		}

		public void release() {
			ready = false;
			player.release();
		}
		
		/**
		 * Example: offset 200 and video at 10000 give a target of 10200. If this player is at
		 * 10400, the drift of 200 exceeds 150, so it seeks to 10250.
		 */
		public void syncToVideo(int position, int duration) {
			if (!ready)
				return;
			position += offset;
			try {
				// Resync only when the drift exceeds 150 ms
				int myPos = player.getCurrentPosition();
				if ((myPos > position + 150) || (myPos < position - 150)) {
					player.seekTo(position + 50);
					Log.d("MPProxy", "Fix alt audio sync. Coeff: " + (double)player.getDuration()/duration);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d("MPProxy", "Alternative track failed!");
			player.release();
			altAudioPlayer = null;
			return false;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d("MPProxy", "Alternative track prepared!");
			// When autoStart is set, the main source is reopened. The main player's onPrepared
			// then resumes this player, so both start from a fresh preparation.
			player.seekTo(2000);
			ready = true;
			if (autoStart)
				openSource();
		}
	}
	
	private void showUnsupportedToast() {
		Toast.makeText(context,
				"Sorry, this action is not supported on your device. Contact the developer.", 
				Toast.LENGTH_SHORT).show();		
	}

	/**
	 * Cancels any pending deferred seek first, so a seek meant for the previous source is not
	 * applied to the new one. If reset throws, for example after onError released the player,
	 * nothing is opened.
	 */
	private void openSource() {
		syncHelper.cancel();
		try {
			mediaPlayer.reset();
			prepared = false;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String finalPath = "";
		try {
			// Cleared here and possibly set again later by the background subtitle tasks below.
			activeSubtitles = null;
			// A URI with no scheme is converted to a file URL, so later code can rely on a scheme
			// being present.
			if (sourceUri.getScheme() == null)
				sourceUri = Uri.parse(FileUrls.toFileUrl(sourceUri.toString()));
			// Only the exact scheme "http" is played directly. Any other scheme, including https
			// and file, goes through the proxy branch.
			if (sourceUri.getScheme().equals("http")) {
				Log.d("MPProxy", "Opening HTTP url: " + sourceUri.toString());
				finalPath = sourceUri.toString();
				if (subtitlePath != null) {
    		    	// Runs on a background thread and writes externalSubtitles, activeSubtitles
    		    	// and subtitleIndex, which the UI thread reads. A non-empty parse selects
    		    	// index 0.
    		    	new AsyncTask<String, String, Integer>() {
    		    		@Override
    		    		protected Integer doInBackground(String... arg0) {
    		    			String opPath = subtitlePath;
    		        		Log.d("MPProxy", "Try to open subtitle: " + opPath);
	        				SubtitleParser p = null;
	        				DataSource ds = StreamFactory.openLocation(opPath);
	        				if (ds != null) { 
	        					p = new SrtParser();
	        					if (subtitleEncoding != null)
	        						p.setEncoding(subtitleEncoding);
	        					SubtitleList s = p.parse(ds);
	        					if ((s != null) && (s.size() > 0)) {
	        						Log.d("MPProxy", "SRT subtitle opened:" + opPath);
		        					externalSubtitles = s;
		        					activeSubtitles = externalSubtitles;
		        					subtitleIndex = 0;
	        					}
	        				} else {
	        					Log.d("MPProxy", "External subtitles not found");	        					
	        				}
    		        		return null;
    		    		}
    		    	}.execute(sourceUri.toString());
    			}
			} else {
				Log.d("MPProxy", "Opening over proxy: " + sourceUri.toString());
				// The proxy is told the real source, and the player is given the loopback stream
				// endpoint instead.
				proxyService.updateCache(sourceUri.toString());
		    	new AsyncTask<String, String, Integer>() {
		    		@Override
		    		protected Integer doInBackground(String... arg0) {
		    			String url;
		    			if (subtitlePath != null)
		    				url = subtitlePath;
		    			else {
		    				// Same location as the video, with an .srt extension
		    				url = arg0[0];
		    				int questIndex = url.indexOf('?');
		    				String suffix;
		    				if ((questIndex > 0) && (questIndex < (url.length() - 1))) {
		    					suffix = '?' + url.substring(questIndex + 1);
		    					url = url.substring(0, questIndex);
		    				}
		    				else
		    					suffix = "";
		            		int pos = url.lastIndexOf('.');
		            		if (pos > 0)
		            			url = url.substring(0, pos) + ".srt" + suffix;
		            		else
		            			url = url + ".srt";    		            			
		    			}
		        		Log.d("MPProxy", "Try to open subtitle: " + url);
        				SubtitleParser p = null;
        				DataSource ds = StreamFactory.openLocation(url);
        				if (ds != null) { 
        					p = new SrtParser();
        					if (subtitleEncoding != null)
        						p.setEncoding(subtitleEncoding);
        					SubtitleList s = p.parse(ds);
        					if ((s != null) && (s.size() > 0)) {
        						Log.d("MPProxy", "SRT subtitle opened:" + url);
	        					externalSubtitles = s;
	        					activeSubtitles = externalSubtitles;
	        					subtitleIndex = 0;
        					}
        				} else {
        					Log.d("MPProxy", "External subtitles not found");
        				}
		        		return null;
		    		}
		    	}.execute(sourceUri.toString());
		    	finalPath = "http://127.0.0.1:8087/stream/";
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		Log.d("MPProxy", "Prepare...");
		final String targetPath = finalPath;
		// setDataSource and prepareAsync run on a background thread. onPostExecute runs back on
		// the main thread, and a successful preparation ends in onPrepared.
		new AsyncTask<String, Boolean, Boolean>() {

			@Override
			protected Boolean doInBackground(String... arg0) {
				try {
					// With the "nolocalproxy" preference set and a file source, the converted
					// sourceUri is played directly, bypassing the proxy endpoint in targetPath.
					if (prefs.getBoolean("nolocalproxy", false) && (
						(sourceUri.getScheme() == null)||(sourceUri.getScheme().equals("file"))	)) {
					
						Log.d("MPProxy", "Set local source: " + sourceUri.toString());
						mediaPlayer.setDataSource(context, Uri.parse(sourceUri.toString()), headers);
					} else
						mediaPlayer.setDataSource(context, Uri.parse(arg0[0]), headers);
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
			
		}.execute(targetPath);
	}
	
	/* DEFAULT MEDIAPLAYER INTERFACE */
	
	@Override
	public void setSurface(Surface surface) {
		Log.d("MPProxy", "Setting Surface");
		mediaPlayer.setSurface(surface);
	}

	@Override
	public String getSelectedAudioName() {
		return "";
	}

	@Override
	public void stop() {
		// stop throws in some player states. The exception is logged, and playing is cleared
		// either way.
		try {
			mediaPlayer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		playing = false;		
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean onStreamInfo(StreamInfo info) {
		streamInfo = info;
		if (!streamInfo.title.equals(""))
			title = streamInfo.title + " (" + title + ")";
		if (streamInfo.subtitleTracks.length > 0) {
		    for (int i = 0; i < streamInfo.subtitleTracks.length; i++) {
		    	if (streamInfo.subtitleTracks[i].isDefault) {
		    		activeSubtitles = streamInfo.subtitleTracks[i].subtitles;
		    		subtitleIndex = i + 1;
		    	}
		    }
		}
		return true;
	}

	@Override
	public void setPreferredTracks(int audioId, int subtitleId) {
		
	}

	@Override
	public void selectAudioTrack(int index) {
		showUnsupportedToast();
		
	}

	@Override
	public int getAudioTrackCount() {
		return 0;
	}

	@Override
	public void setSurfaceView(SurfaceView surface) {
	}

	@Override
	public String getSelectedSubtitleName() {
	      // Builds "codec (Language)" from the lower-cased codec id and the display name of the
	      // upper-cased language code. Any exception, such as a null streamInfo or an out-of-range
	      // index, returns whatever was built up to that point.
	      if (subtitleIndex == -1)
	          return context.getResources().getString(R.string.mp_disabled);
	      else if (subtitleIndex == 0)
	          return context.getResources().getString(R.string.mp_ext_srt);
	    String t = "";
	    try {
	      t = streamInfo.subtitleTracks[subtitleIndex-1].codecId.toLowerCase() + " (";
	      String language = streamInfo.subtitleTracks[subtitleIndex-1].language.toUpperCase();
	      try {
	        language = new Locale(language).getDisplayLanguage();
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	      t += language;
	      t += ")";
	    } catch (Exception e) {}
	    return t;
	}

	@Override
	public void setWindow(Window window) {
	}

	@Override
	public int getSubtitleTrackCount() {
		// Example: an external SRT plus 2 embedded tracks gives 3.
		int i = 0;
		if (externalSubtitles != null)
			i = 1;
		if (streamInfo != null)
			if (streamInfo.subtitleTracks.length > 0)
				i += streamInfo.subtitleTracks.length;
		return i;
	}

	@Override
	public boolean isPrepared() {
		return prepared;
	}

	@Override
	public String getAudioTrackName(int index) {
		return "";
	}

	@Override
	public boolean hasExternalSubtitles() {
		return externalSubtitles != null;
	}

	@Override
	public int nextSubtitleTrack() {
		// With embedded tracks present, the index cycles -1, 0 (only if an external SRT exists),
		// 1, ..., n, then back to -1. For example, with 2 tracks and an SRT: -1, 0, 1, 2, -1. With
		// no embedded tracks, it toggles between 0 and -1, or stays at -1 when there is no SRT.
		if (streamInfo != null)
			if (streamInfo.subtitleTracks.length != 0) {
				int trackToSelect = subtitleIndex + 1;
				if (trackToSelect == 0)
					if (externalSubtitles != null) {
						activeSubtitles = externalSubtitles;
						subtitleIndex = 0;
						return subtitleIndex;
					} else
						trackToSelect++;
				if (trackToSelect > streamInfo.subtitleTracks.length) {
					activeSubtitles = null;
					subtitleIndex = -1;
					return subtitleIndex;
				}
				activeSubtitles = streamInfo.subtitleTracks[trackToSelect-1].subtitles;
				subtitleIndex = trackToSelect;
				return subtitleIndex;
			}
		if (externalSubtitles != null) {
			if (subtitleIndex == 0) {
				subtitleIndex = -1;
				activeSubtitles = null;
			} else {
				subtitleIndex = 0;
				activeSubtitles = externalSubtitles;
			}
		} else {
			subtitleIndex = -1;
			activeSubtitles = null;
		}
		return subtitleIndex;
	}

	@Override
	public void setExternalAudio(String url) {
		// This value becomes altAudioUrl, which toggleExternalAudio tries before searching for sibling .m4a
		// or .mka files.
		altAudioUrl = url;
		
	}

	@Override
	public void release() {
		synchronized (this) {
			// Synchronized on this object. The order is: release both players, reset the proxy
			// config, stop its cache and unbind, then close the MKV session. errored is not set
			// here, so isReleased does not reflect this call.
			mediaPlayer.release();
			if (altAudioPlayer != null)
				altAudioPlayer.release();
			prepared = false;
			playing = false;
			if (proxyService != null) {
				MediaProxyService.ProxyConfig conf = proxyService.new ProxyConfig();
				conf.label = "";
				conf.timeout = 0;
				conf.port = 0;
				proxyService.setConfig(conf);
			}
			if (serviceConnection != null) {
				if (proxyService != null)
					proxyService.stopCache();
				unbindProxyService();
			}
			if (mkvSession != null) {
				mkvSession.close();
			}
		}		
	}

	@Override
	public boolean isSpeedSupported() {
		return false;
	}

	@Override
	public String getChapterName(int index) {
		// Returns "" when there is no MKV session, no chapters, or an out-of-range index.
		if (mkvSession == null) 
			return "";
		StreamInfo info = mkvSession.getStreamInfo(); 
		if ((info.chapters == null) || (info.chapters.length == 0))
			return "";
		if ((index >= 0) && (index < info.chapters.length))
			return info.chapters[index].title;
		else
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
		// Does nothing until prepared. It also resumes the alternative audio so both tracks run
		// together.
		if (prepared) {
			try {
				mediaPlayer.start();
				playing = true;
				if (altAudioPlayer != null)
					altAudioPlayer.resumeAltAudio();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int shiftAltAudioOffset(int delta) {
		// Without an alternative audio player, the delta is discarded and 0 is returned.
		int offset = 0;
		if (altAudioPlayer != null)
			offset = altAudioPlayer.addOffset(delta);
		return offset;
	}

	/**
	 * Example: with a delay of 500, a position of 10000 looks up lines at 10500. The listener gets
	 * null once when cues disappear, and a new array only when the lines differ in count or by
	 * reference.
	 */
	public void syncSubtitles(int position) {
		SubtitleList.Line[] lines;
		// subtitleDelay (see shiftSubtitleOffset) shifts the time used for subtitle lookup.
		position += subtitleDelay;
		if (activeSubtitles == null) 
			return;
        lines = activeSubtitles.findLinesAt(position);
		if (lines == null) {
			if (activeCues != null) {
				activeCues = null;
				listener.onSubtitleLines(null, activeSubtitles);
			}
		} else {
			boolean isNew = false;
			if (activeCues == null)
				isNew = true;
			else if (activeCues.length != lines.length)
				isNew = true;
			else
				for (int i=0; i < lines.length; i++)
					if (activeCues[i] != lines[i])
						isNew = true;
			if (isNew) {
				activeCues = lines;
				listener.onSubtitleLines(lines, activeSubtitles);
			}
		}		
	}
	
	@Override
	public void setDataSource(Uri source, String title) {
		sourceUri = source;
		if (title != null)
			this.title = title; 
	    else
	    	try {
	    		this.title = sourceUri.getPathSegments().get(
	    				sourceUri.getPathSegments().size() - 1);
	    	} catch (Exception e) {
	    		this.title = context.getResources().getString(R.string.mp_unknown);
	    	} 
		if (serviceConnection == null)
			bindProxyService();
		else
			openSource();
	}

	@Override
	public void setSubtitleView(SubtitleView view) {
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
		// Besides returning the time, each call pushes status to the proxy through its config
		// fields: label is the source, port the duration, timeout the position, and enabled
		// whether playback is paused. It also feeds the MKV session and the alternative-audio
		// sync.
		if ((mediaPlayer != null) && (prepared)) {
			try {
				int time;
				if (syncHelper.isActive())
					time = (int) syncHelper.getPosition();
				else {
					time = mediaPlayer.getCurrentPosition();
				}
				syncSubtitles(time);
				if (proxyService != null) {
					MediaProxyService.ProxyConfig cfg = proxyService.new ProxyConfig();
					cfg.label = sourceUri.toString();
					cfg.port = mediaPlayer.getDuration();
					cfg.timeout = time;
					cfg.enabled = !playing;
					proxyService.setConfig(cfg);
				}
				if (mkvSession != null)
					mkvSession.updatePosition(time);
				if (altAudioPlayer != null) {
					altAudioPlayer.syncToVideo(time, mediaPlayer.getDuration());
				}
				return time;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public int getDuration() {
		// Returns -1 until prepared, and also when the player throws.
		if ((mediaPlayer != null) && (prepared)) {
			try {
				return mediaPlayer.getDuration();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	@Override
	public int getBufferedPosition() {
		return 0;
	}

	@Override
	public String getSubtitleTrackName(int index) {
	      // Same format as getSelectedSubtitleName, but for any index. -1 and 0 map to the
	      // disabled and external-SRT names.
	      if (index == -1)
	          return context.getResources().getString(R.string.mp_disabled);
	      else if (index == 0)
	          return context.getResources().getString(R.string.mp_ext_srt);
		String subName = "";
		try {
			subName = streamInfo.subtitleTracks[index-1].codecId.toLowerCase() + " (";
			String language = streamInfo.subtitleTracks[index-1].language.toUpperCase();
			try {
				language = new Locale(language).getDisplayLanguage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			subName += language;
			subName += ")";
		} catch (Exception e) {}
		return subName;

	}

	@Override
	public boolean isPlaying() {
		// Asks the player itself rather than the playing flag. Returns false when not prepared or
		// when the player state is illegal.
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
	public void setStartPercent(int position) {
		// Applied only in onPrepared. Example: 25 with a duration of 200000 seeks to 50000 ms,
		// while 5000 seeks to 5000 ms.
		startPosition = position;
	}

	@Override
	public int nextChapter() {
		// Example: with chapters at 0 and 60000 and a position of 30000, the current index is 0,
		// so it seeks to 60000 and returns 1. Past the last chapter, it returns -1.
		int next = findChapterIndex(getCurrentPosition()) + 1;
		if (mkvSession == null)
			return -1;
		StreamInfo info = mkvSession.getStreamInfo();
		if ((info.chapters != null) && (next < info.chapters.length)) {
			try {
				seekTo((int) info.chapters[next].startTime);
				return next;
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}

	@Override
	public int shiftSubtitleOffset(int delta) {
		// Cumulative. Calls with +500 then -200 leave a delay of 300.
		subtitleDelay += delta;
		return subtitleDelay;
	}

	@Override
	public int getSubtitleIndex() {
		return subtitleIndex;
	}

	@Override
	public int getSelectedAudioIndex() {
		return 0;
	}

	@Override
	public void setForcedSubtitle(String path) {
		// Read only by the next openSource, so it must be set before setDataSource to affect the
		// current source.
		subtitlePath = path;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int arg1) {
		Log.d("MPProxy", "Buffering: " + arg1 + "%");
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		listener.onEnded();		
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		Log.d("MPProxy", "ERROR!");
		if (!errored) {
			listener.onError(null);
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			errored = true;
		}
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
		Log.d("MPProxy", "On info code1:" + arg1 + " code2:" + arg2);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// The "mkvext" preference, default true, opens a fresh MkvSession on the original source
		// URI rather than the proxy endpoint, closing any earlier session. "cacheDisable" is
		// inverted to get the session's cache flag.
		if (prefs.getBoolean("mkvext", true)) {
			if (mkvSession != null)
				mkvSession.close();
			mkvSession = MkvSession.open(sourceUri.toString(), 
						contentType, !prefs.getBoolean("cacheDisable", false));
			if (mkvSession != null) {
				mkvSession.setListener(this);
				mkvSession.start(); 
			}
		}
		Log.d("MPProxy", "Play...");
		if (startPosition > 0) {
			// Values below 100 are a percentage of the duration
			if (startPosition < 100)
				startPosition = startPosition * mediaPlayer.getDuration() / 100; 
			mediaPlayer.seekTo(startPosition);
		}
		// prepared and playing are set only after the start seek and start have run.
		mediaPlayer.start();
		if (altAudioPlayer != null)
			altAudioPlayer.resumeAltAudio();
		prepared = true;
		playing = true;		
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		// A size of 0x0 marks the source as audio-only. The listener hears onStarted on every size
		// report, not only the first.
		Log.d("MPProxy", "Video Size: " + width + "x" + height);
		videoHeight = height;
		videoWidth = width;
		audioOnly = (videoWidth == 0) && (videoHeight == 0);
		if (listener != null)
			listener.onStarted();
		if (altAudioPlayer != null)
			selectAudioTrack(-1);
	}

	@Override
	public float getAspectRatio() {
		// Example: 1920x1080 gives about 1.778.
		return ((float)videoWidth) / videoHeight;
	}

	@Override
	public boolean hasSubtitles() {
		// True with an external SRT or at least one embedded track.
		if (externalSubtitles != null)
			return true;
		return ((streamInfo != null) && (streamInfo.subtitleTracks.length > 0));
	}

	@Override
	public void pause() {
		if (prepared) {
			try {
				mediaPlayer.pause();
				playing = false;
				if (altAudioPlayer != null)
					altAudioPlayer.pauseAltAudio();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void selectSubtitleTrack(int index) {
		// Out-of-range indexes are ignored. -1 is ignored too, so subtitles can be turned off only
		// through nextSubtitleTrack.
		if (index == 0) {
			if (externalSubtitles == null)
				return;
			else
				activeSubtitles = externalSubtitles;			
		} else {
			if ((streamInfo == null)||(index <= 0)||
					(index > streamInfo.subtitleTracks.length))
				return;
			else
				activeSubtitles = streamInfo.subtitleTracks[index-1].subtitles;
		}
		subtitleIndex = index;		
	}

	@Override
	public void setSubtitleCharset(String encoding) {
		subtitleEncoding = encoding;
	}

	@Override
	public boolean isExternalAudioActive() {
		return altAudioPlayer != null;
	}

	@Override
	public String getVideoInfo() {
	      try {
	          // Returns a single space when the player cannot be queried.
	          return mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight();
	        } catch (SecurityException e) {
	          e.printStackTrace();
	        } catch (NullPointerException e) {
	          e.printStackTrace();
	        } catch (IllegalStateException e) {
	          e.printStackTrace();
	        }
	        return " ";

	}

	@Override
	public boolean isAudioOnly() {
		return audioOnly;
	}

	@Override
	public void seekTo(int time) {
		// Only starts the deferred seek. The player actually seeks when the timer calls onTimeout.
		if ((mediaPlayer != null) && (prepared))
			syncHelper.start(time);
	}

	@Override
	public void start() {
		// Unlike play, this neither sets playing nor resumes the alternative audio.
		if ((mediaPlayer != null) && (prepared)) {
			try {
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void toggleExternalAudio() {
		// If an alternative track is active, it is released and the main source reopened without
		// it. Otherwise, a path is resolved in the background.
		if (altLoading)
			return;
		if (altAudioPlayer != null) {
			altAudioPlayer.release();
			altAudioPlayer = null;
			openSource();
			return;
		}
		altLoading = true;
		new AsyncTask<Boolean, Boolean, String>() {
			
			@Override
			protected void onPostExecute(String altPath) {
				if (altPath != null) {
					altAudioPlayer = new AltAudioPlayer();
					// autoStart is true, so once this player is prepared, it reopens the main
					// source.
					altAudioPlayer.prepareAltAudio(altPath, true);
				}
				altLoading = false;
			}
			
			@Override
			protected String doInBackground(Boolean... arg0) {
				String path = altAudioUrl;
				if (path == null) {
					// Look for an audio file next to the video with the same base name
					String base = sourceUri.toString();
					String postfix;
					int q = base.indexOf('?');
					if ((q > 0) && (q < (base.length() - 1))) {
						postfix = "?" + base.substring(q + 1);
						base = base.substring(0, q);
					} else
						postfix = "";
					int pos = base.lastIndexOf('.');
					String[] exts = {"m4a", "mka"};
					for (String ext : exts) {
						if (pos > 0)
							path = base.substring(0, pos) + "." + ext + postfix;
						else
							path = base + "." + ext;
						Log.d("MPProxy", "Looking for alt audio: " + path);
						try {
							StreamFactory.openLocation(path).getInputStream();
							return path;
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("MPProxy", "Alt track not found: " + path);
						}
					}
					return null;
				}
				return path;
			}
		}.execute(true);
	}
	
	@Override
	public void setContentType(String contentType) {
		// This value is stored as contentType and later passed to MkvSession.open in onPrepared; it
		// only takes effect for sources prepared after this call.
		this.contentType = contentType;
	}

	@Override
	public void setHttpHeaders(String[] headers) {
		// The array alternates keys and values. An odd trailing entry is dropped, so 5 entries
		// give 2 pairs. Fewer than 2 entries keep any earlier headers.
		if ((headers != null) && (headers.length > 1)) {
			this.headers = new HashMap<String, String>();
			for (int i=0; i < (headers.length/2*2); i +=2)
				this.headers.put(headers[i], headers[i+1]);
		}
	}

	@Override
	public int previousChapter() {
		// Goes to the chapter before the current one, not back to the current chapter's start.
		// Example: at 90000, in chapter 1, it seeks to chapter 0 at 0 ms.
		int prev = findChapterIndex(getCurrentPosition()) - 1;
		if (mkvSession == null)
			return -1;
		StreamInfo info = mkvSession.getStreamInfo();
		if (prev >= 0)
			try {
				seekTo((int) info.chapters[prev].startTime);
				return prev;
			} catch (Exception e) {
				return -1;
			}
		return -1;
	}

	@Override
	public void setListener(VideoPlayerApi.VideoPlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onTimeout(long timeout) {
		try {
			if ((mediaPlayer != null) && (prepared))
				mediaPlayer.seekTo((int) timeout);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setPlaybackSpeed(float arg0) {
		
	}

	@Override
	public boolean togglePlayPause() {
		// Returns the new state. When not prepared, or when the player throws, playing is
		// unchanged and returned as is.
		if (prepared) {
			try {
				if (playing) {
					mediaPlayer.pause();
					if (altAudioPlayer != null)
						altAudioPlayer.pauseAltAudio();
				} else {
					mediaPlayer.start();
					if (altAudioPlayer != null)
						altAudioPlayer.resumeAltAudio();
				}
				playing = !playing;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}	
		return playing;
	}

	@Override
	public void seekToPosition(int pos, boolean fast) {
        // A fast seek goes straight to the player and drops any pending deferred seek. A slow seek
        // goes through the timer.
        if (!fast) {
        	seekTo(pos);
        	return;
        }
        if ((mediaPlayer != null) && (prepared))
        	mediaPlayer.seekTo(pos);
        syncHelper.cancel(); 
	}

	@Override
	public boolean isReleased() {
		return errored;
	}
}
