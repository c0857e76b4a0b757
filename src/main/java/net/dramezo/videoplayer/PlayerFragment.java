/*
 * Runs video playback on a Leanback playback screen. When the video surface appears, it picks a
 * player engine for the intent's URI, hands it the surface, subtitle view and window, builds the
 * control rows and starts playback, sometimes after a resume prompt. Player callbacks, media
 * session commands, keys, joystick motion, audio focus changes and broadcast receivers all act on
 * the same player and controller fields, and playerLock guards creating and releasing the player.
 * On finish, stop or surface loss, the position, duration and track indexes are copied before the
 * player is released, and saveResumeState writes them to the resume, completion and
 * streams_indexes tables. The chosen aspect mode is stored per aspect class in shared preferences
 * and applied again after layout or picture-in-picture changes.
 */
package net.dramezo.videoplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;

import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.firebase.analytics.FirebaseAnalytics;

import diagnostics.AppInfo;
import diagnostics.DatabaseHelper;
import media.MediaApiFactory;
import hashing.PathHasher;
import net.dramezo.vimuhd.PreferencesActivity;
import net.dramezo.vimuhd.R;
import app.subtitle.SubtitleList;
import app.subtitle.SubtitleRenderer;
import app.ui.PlaybackSpeedPresenter;
import app.ui.TrackPresenter;

/**
 * setSurfaceView, setVideoView, setSubtitleView and setSubtitleRenderer need to be called before
 * onSurfaceCreated. initPlayer hands those views to the player, and later steps use videoView and
 * subtitleRenderer without null checks.
 */
public class PlayerFragment extends androidx.leanback.app.PlaybackFragment implements VideoPlayerApi.VideoPlayerListener, AudioManager.OnAudioFocusChangeListener, MediaSessionController.PlaybackListener, PlaybackControls.ControlsListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set by onSurfaceCreated and cleared by onSurfaceDestroyed. restartPlayback only builds a new
	 * player while it is non-null.
	 */
	private Surface surface;
	private SurfaceView surfaceView;
	private View videoView;
	private SubtitleView subtitleView;
	private SubtitleRenderer subtitleRenderer;
	private SharedPreferences prefs;

	private ArrayObjectAdapter				rowsAdapter;
	private ControlsRowPresenter			playbackHelper;
	private PlaybackControls				controller;

	private DatabaseHelper					database;
	private FirebaseAnalytics 				analytics;

	private Toast toast = null;

	private VideoPlayerApi player = null;
	/**
	 * Guards player creation in initPlayer and the copy-then-release steps in restartPlayback,
	 * finishWithResult and onSurfaceDestroyed.
	 */
	private Object playerLock = new Object();
	private boolean playlistMode = false;
	/**
	 * True from onStop until the next onStart. onError checks it so no error dialog appears once
	 * the screen is stopping.
	 */
	private boolean stopped;
	private String currentTitle = "";
	/**
	 * From the forcename extra. It is passed to setDataSource, used as the first title, and in
	 * airplay mode a non-null value replaces the fixed title.
	 */
	private String forcedName = null;
	private boolean airplayMode = false;
	/**
	 * Handed to setStartPercent. onSurfaceDestroyed and restartPlayback fill it from player
	 * positions, and a resume choice sets it to the stored seconds times 1000.
	 */
	private int startPosition = 0;
	private boolean forceResume = false;
	/**
	 * -1 asks the user when a resume record exists. 0 and 1 come from the needresume extra and
	 * start over or resume without asking. 2 is set by onStop, so a replay on the same screen
	 * drops the record and keeps startPosition.
	 */
	private int needResume = -1;

	/**
	 * Milliseconds copied from the player just before it is released, so saveResumeState can still
	 * use them after release; it divides both by 1000.
	 */
	int lastPosition=0;
	int duration=0;
	/**
	 * Track indexes copied at the same moment. They are written to streams_indexes only when
	 * streamsChanged is true.
	 */
	int audioIndex = -1;
	int subtitleIndex = -1;
	/**
	 * Set only by user track changes (keys and row clicks), so merely opening a file never
	 * overwrites the remembered track pair.
	 */
	boolean streamsChanged = false;

	private Handler handler = new Handler();
	/**
	 * Repeats every 100 ms while the stick stays outside its dead zone. onJoystickMotion cancels
	 * and re-arms it, and onPause removes any pending run.
	 */
	Runnable seekTicker = new Runnable()
	{
		@Override
		public void run()
		{
			applyAxisSeek();
			handler.postDelayed(seekTicker, 100);
		}
	};
	/**
	 * Last AXIS_X reading, from -1 to 1; values between -0.2 and 0.2 make applyAxisSeek do
	 * nothing.
	 */
	float axisValue = 0;
	boolean mediaInfoOnKeypress = false;

	/**
	 * Returns the stored resume second for the current resume key, straight away when a row is
	 * found. On a miss, or with no key, it first deletes resume and streams_indexes rows whose
	 * lastviewed is older than 2592000 seconds (30 days) before now, then returns -1. For example,
	 * a clock of 3000000 seconds gives a cutoff of 408000.
	 */
	private int loadResumePosition()
	{
		SQLiteDatabase db = database.getWritableDatabase();
		String key = getResumeKey();
		System.out.println("Checking resume: "+key);
		if(key != null) {
			Cursor c = db.query("resume",
					new String[]{"start"},
					"url=?",
					new String[]{key},
					null, null, null);
			System.out.println("Resumes found:"+c.getCount()+" for "+key);
			// With several rows for one key, the first row the query returns wins.
			if(c.getCount()>0) {
				c.moveToFirst();
				int resumePos = c.getInt(0);
				c.close();
				db.close();
				return resumePos;
			}
			c.close();
		}
		// lastviewed holds Unix seconds cast to int, the same form the insert statements write.
		String dateStr = "" + ((int)(System.currentTimeMillis()/1000) - 2592000);
		db.delete("resume", "lastviewed < ?", new String[]{dateStr});
		db.delete("streams_indexes", "lastviewed < ?", new String[]{dateStr});
		db.close();
		return -1;
	}

	private void loadMediaInfoPref()
	{
		mediaInfoOnKeypress = prefs.getBoolean("mediainfo_keypress", false);
	}

	/**
	 * Builds a player only while the field is null. MediaApiFactory picks an engine for the URL,
	 * and a null result goes straight to onError, whose dialog ends the screen. The surface and
	 * views are handed over here, so they must already be set. A contenttype extra goes to
	 * setContentType, and a subtitleCharset preference other than empty or "0" goes to
	 * setSubtitleCharset.
	 */
	private void initPlayer(String url)
	{
		if(player == null)
		{
			synchronized(playerLock) {
				String contentType = getActivity().getIntent().getStringExtra("contenttype");

				Log.d("PlayerFragment", "Detecting media API support.");
				MediaApiFactory mf = new MediaApiFactory();
				player = mf.create(getActivity().getApplicationContext(), url);
				// startPlayback checks player again and returns, so the error dialog is the only
				// thing left on screen.
				if(player == null) {
					onError(new PlaybackError("No API for this URL"));
					return;
				}
				player.setSurface(surface);
				player.setSurfaceView(surfaceView);
				player.setSubtitleView(subtitleView);
				player.setWindow(getActivity().getWindow());

				player.setListener(this);
				if (contentType != null) {
					Log.d("PlayerFragment", "Set forced Content-Type: " + contentType);
					player.setContentType(contentType);
				}

				String subCS = prefs.getString("subtitleCharset", "");
				if (!subCS.equals("") && !subCS.equals("0")) {
					player.setSubtitleCharset(subCS);
				}
			}
		}
	}

	/**
	 * Removes every resume row for the current key once a resume decision is made, so the same
	 * prompt is not shown again. Does nothing when getResumeKey returns null.
	 */
	private void deleteResume()
	{
		String key = getResumeKey();
		if(key != null) {
			SQLiteDatabase db = database.getWritableDatabase();
			db.delete("resume", "url = ?", new String[]{key});
		}
	}

	/**
	 * Sorts the video into an aspect class for applyAspect: below 1 returns -1 (portrait, skipped
	 * by applyAspectRatio); below 1.55 returns 1 (4:3 = 1.33); above 1.9 returns 2 (2.39);
	 * anything between returns 0 (16:9 = 1.78). A failure to read the ratio also gives 0.
	 */
	private int getAspectMode()
	{
		try {
			double aspectRatio = player.getAspectRatio();
			if(aspectRatio < 1) {
				return -1;
			}
			if(aspectRatio < 1.55) {
				return 1;
			}
			if(aspectRatio > 1.9) {
				return 2;
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Must run after setStartPercent and before setDataSource, so the player opens with the
	 * remembered tracks. Any error, including having no resume key, is swallowed and nothing is
	 * applied.
	 */
	private void loadStreamIndexes()
	{
		try {
			String key = getStreamKey(getResumeKey());
			SQLiteDatabase db = database.getWritableDatabase();
			Cursor c = db.query("streams_indexes",
					new String[]{"audio", "subtitle"},
					"path_hash=?",
					new String[]{key},
					null, null, null);
			if(c.getCount()>0) {
				c.moveToFirst();
				int asIndex = c.getInt(0);
				int subIndex = c.getInt(1);
				Log.i("PlayerFragment", "Initial media indexes found: audio: "+asIndex+" subtitle: "+subIndex);
				// A stored pair of -1 and -1 prefers nothing, so setPreferredTracks is not called.
				if(asIndex >= 0 || subIndex >= 0) {
					player.setPreferredTracks(asIndex, subIndex);
				}
			}
			c.close();
			db.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private String getResumeKey()
	{
		Uri data = getActivity().getIntent().getData();
		if(prefs.getBoolean("resume_by_filename", false))
		{
			String path = data.getLastPathSegment();
			if(path == null) {
				return data.toString();
			} else {
				return path;
			}
		} else {
			String path = data.toString();
			if(forceResume == true || !(path.length()<=4 || path.substring(0,4).toLowerCase().equals("http"))) {
				return path;
			}
		}
		return null;
	}

	/**
	 * Lower-cases the path and folds any season-episode tail so all episodes share one key. For
	 * example, show.s01e02.720p.mkv and show.s01.e03.mkv both become show-series-episode before
	 * hashing. A name with nothing after the episode number does not match and keeps its own key.
	 */
	private String getStreamKey(String path)
	{
		path = path.toLowerCase().replaceAll("\\.s[0-9]{2}\\.{0,1}e[0-9]{2}\\..*", "-series-episode");
		Log.d("PlayerFragment", "Audio/text indexes saved as: "+path);
		return PathHasher.hash(path);
	}


	/**
	 * Shared by every audio and subtitle TrackOption built in buildTrackRows. updateTrackState
	 * writes the selected audio index to primaryIndex and the subtitle index to secondaryIndex,
	 * then redraws the adapter's rows.
	 */
	TrackPresenter.TrackSelection trackOptions = new TrackPresenter.TrackSelection();
	/**
	 * Current playback speed, starting at 1. The speed row is rebuilt from it and a speed click
	 * updates it.
	 */
	PlaybackSpeedPresenter.SpeedSelection speedOptions = new PlaybackSpeedPresenter.SpeedSelection(1);

	/**
	 * Called from onStarted once the player reports its tracks. Adds an audio row only for two or
	 * more tracks, then a subtitle row with an extra disabled entry when there is at least one
	 * subtitle track, then the speed row. Each row serves a fixed array filled here, so it shows
	 * the track list as it was at call time.
	 */
	private void buildTrackRows()
	{
		// Audio tracks
		int totalAudio = player.getAudioTrackCount();
		if (totalAudio > 1) {
			TrackPresenter.TrackOption[] audioOpts = new TrackPresenter.TrackOption[totalAudio];
			for (int counter = 0; counter < totalAudio; counter++) {
				audioOpts[counter] = new TrackPresenter.TrackOption();
				audioOpts[counter].selection = trackOptions;
				audioOpts[counter].type = 0; // Audio
				audioOpts[counter].index = counter;
				audioOpts[counter].label = player.getAudioTrackName(counter);
			}
			HeaderItem audioHeader = new HeaderItem(getResources().getString(R.string.mp_audio));
			final int totalAudioF = totalAudio;
			final TrackPresenter.TrackOption[] audioOptsFin = audioOpts;
			// An anonymous adapter over the prebuilt array, with the size captured when the row is
			// made.
			ListRow audioRow = new ListRow(audioHeader, new ObjectAdapter(new TrackPresenter()) {
				public int size() {
					return totalAudioF;
				}

				public Object get(int position) {
					return audioOptsFin[position];
				}
			});
			rowsAdapter.add(audioRow);
			updateTrackState();
		}

		// Subtitle tracks
		int totalSubs = player.getSubtitleTrackCount();
		if(totalSubs > 0) {
			TrackPresenter.TrackOption[] subOpts = new TrackPresenter.TrackOption[totalSubs+1]; // 1 more for "disabled" option

			// Subtitle indexes given to the player start at 1 unless external subtitles exist.
			// This matches updateInfoText, which shows index 0 as ext. For example, two embedded
			// tracks and no external file give options 1, 2 and the disabled entry.
			int enableSubIndex = 0;
			if(!player.hasExternalSubtitles()) {
				enableSubIndex++;
			}

			for (int counter = 0; counter < totalSubs; counter++) {
				subOpts[counter] = new TrackPresenter.TrackOption();
				subOpts[counter].selection = trackOptions;
				subOpts[counter].type = 1; // Subtitle
				subOpts[counter].index = enableSubIndex;
				subOpts[counter].label = player.getSubtitleTrackName(enableSubIndex);
				enableSubIndex++;
			}

			// Add "Disabled" option to subtitles
			subOpts[totalSubs] = new TrackPresenter.TrackOption();
			subOpts[totalSubs].type = 1;
			subOpts[totalSubs].index = -1;
			subOpts[totalSubs].label = getResources().getString(R.string.mp_disabled);

			final int totalSubsF = totalSubs;
			HeaderItem subHeader = new HeaderItem(getResources().getString(R.string.mp_subtitle));
			final TrackPresenter.TrackOption[] subOptsFin = subOpts;
			ListRow subRow = new ListRow(subHeader, new ObjectAdapter(new TrackPresenter()) {
				public int size() {
					return totalSubsF + 1;
				}

				public Object get(int position) {
					return subOptsFin[position];
				}
			});
			rowsAdapter.add(subRow);
		}
		updateSpeedRow();
	}

	/**
	 * Passes the current player to a new PlaybackControls, so it runs after initPlayer on every
	 * start and restart, replacing the earlier controller, glue host and rows. Overlay auto-hide
	 * and progress updates are switched on here.
	 */
	private void setupLeanback()
	{
		controller = new PlaybackControls(player, this);
		playbackHelper = new ControlsRowPresenter(getActivity(), controller, null);
		androidx.leanback.app.PlaybackFragmentGlueHost pbHelper = new androidx.leanback.app.PlaybackFragmentGlueHost(this);
		pbHelper.setControlsOverlayAutoHideEnabled(true);
		playbackHelper.setHost(pbHelper);

		controller.setProgressUpdatingEnabled(true);

		rowsAdapter = createRowsAdapter();
		setAdapter(rowsAdapter);
		// The forced name is shown at once; onStarted later replaces it with the player's title.
		playbackHelper.setTitle(forcedName);
	}

	/**
	 * The controls row uses the glue's own row presenter, and every ListRow (tracks and speed)
	 * uses one shadowless ListRowPresenter. The controls row is item 0, and rows added later
	 * follow it.
	 */
	private ArrayObjectAdapter createRowsAdapter() {
		ClassPresenterSelector ps = new ClassPresenterSelector();
		ps.addClassPresenter(playbackHelper.getControlsRow().getClass(), playbackHelper.getPlaybackRowPresenter());
		ListRowPresenter lrp = new ListRowPresenter();
		lrp.setShadowEnabled(false);
		ps.addClassPresenter(ListRow.class, lrp);
		ArrayObjectAdapter a = new ArrayObjectAdapter(ps);
		a.add(playbackHelper.getControlsRow());
		setOnItemViewClickedListener(new RowSelectionListener());
		return a;
	}

	/**
	 * Moves to the next audio track, wrapping to 0, and repeats until the player reports that
	 * index as selected, so tracks it refuses are skipped. For example, index 2 of 3 moves to 0.
	 * With no selected track (index below 0) nothing is switched, but the displays are still
	 * refreshed.
	 */
	private void cycleAudioTrack()
	{
		int currentIndex = player.getSelectedAudioIndex();
		int audioTrackCount = player.getAudioTrackCount();
		if(currentIndex >= 0) {
			do {
				if (++currentIndex >= audioTrackCount) {
					currentIndex = 0;
				}
				player.selectAudioTrack(currentIndex);
				streamsChanged = true;
			} while(player.getSelectedAudioIndex() != currentIndex);
		}
		updateTrackState();
		updateSpeedRow();
		updateInfoText();
		tickle();
	}

	/**
	 * resetAll, the call onSubtitleLines makes when no lines arrive, runs before the switch so the
	 * renderer starts empty. The result of nextSubtitleTrack only goes to the log.
	 */
	private void cycleSubtitleTrack()
	{
		if (player.hasSubtitles())
		{
			subtitleRenderer.resetAll();
			Log.d("PlayerFragment", "Subtrack: "+player.nextSubtitleTrack());
			streamsChanged = true;
			tickle();
		}
		else
		{
			subtitleRenderer.resetAll();
		}
		updateTrackState();
		updateInfoText();
		tickle();
	}

	/**
	 * Reads the launch intent's extras in onCreate. airplayMode and startPosition are reset first;
	 * other fields keep their values when an extra is absent. The airplay receiver and filter
	 * exist only when the airplay extra is true, which is why onPause and onResume check
	 * airplayMode before using them.
	 */
	private void readIntentExtras()
	{
		airplayMode = false;
		startPosition = 0;
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			playlistMode = extras.getBoolean("playlist", false);
			if (extras.containsKey("airplay")) {
				if(extras.getBoolean("airplay")) {
					airplayMode = true;
					airplayReceiver = new PlayerFragment.AirplayReceiver();
					airplayFilter = new IntentFilter();
					airplayFilter.addAction("net.dramezo.airplay.action.AIRPLAY_CONTROL");
				}
			}
			if (extras.containsKey("startfrom")) {
				startPosition = extras.getInt("startfrom");
				Log.d("PlayerFragment", "To start from: "+startPosition);
			}
			if (extras.containsKey("forcename")) {
				forcedName = extras.getString("forcename");
			}
			if (extras.containsKey("forceresume")) {
				forceResume = extras.getBoolean("forceresume");
			}
			if (extras.containsKey("needresume")) {
				needResume = extras.getBoolean("needresume")?1:0;
			}
		}
	}

	/**
	 * Applies intent extras to the new player, settles the resume question and opens the URI.
	 * Order matters: headers, forced subtitle and external audio come first, then startPosition
	 * and remembered tracks, then setDataSource. When a prompt is needed it returns early, and
	 * askResume runs the same last steps from its click handler.
	 */
	private void startPlayback(Uri uri)
	{
		if(uri == null) {
			finishWithResult(0);
		}
		// With no player (no engine took the URL) the error dialog is up and ends the screen.
		if(player == null) {
			return;
		}
		// Set headers if available
		String headers[] = getActivity().getIntent().getStringArrayExtra("headers");
		if(headers != null) {
			// Headers are applied only when the array has at least two entries; a single entry is
			// ignored.
			if(headers.length > 1) {
				Log.d("PlayerFragment", "Setting HTTP headers...");
				player.setHttpHeaders(headers);
			}
		}

		String forcedSrt = getActivity().getIntent().getStringExtra("forcedsrt");
		if(forcedSrt != null && !forcedSrt.equals("")) {
			player.setForcedSubtitle(forcedSrt);
			Log.d("PlayerFragment", "Forced subtitles: "+forcedSrt);
		}

		String extSound = getActivity().getIntent().getStringExtra("extsound");
		if(extSound != null && !extSound.equals("")) {
			player.setExternalAudio(extSound);
		}

		int resumeFrom = loadResumePosition();
		// resumeFrom is in seconds and only values above 0 count, since -1 means no record.
		// needResume picks the branch: -1 asks, 0 starts over, 1 jumps to the record, and 2 (after
		// onStop) keeps the position saved when the surface went away.
		if(resumeFrom > 0) {
			switch(needResume) {
				case -1:
					askResume(resumeFrom, uri);
					return;
				case 0:
					deleteResume();
					startPosition = 0;
					break;
				case 1:
					deleteResume();
					startPosition = resumeFrom*1000;
					break;
				case 2:
					deleteResume();
					break;
			}
		}

		// Failures here are only logged and do not raise the error dialog.
		try {
			player.setStartPercent(startPosition);
			loadStreamIndexes();
			player.setDataSource(uri, forcedName);
		} catch(Exception ex)
		{
			Log.e("PlayerFragment", "Failed PlayUrl");
		}
	}

	/**
	 * Rebuilds the player after a relevant preference changed, keeping the viewer's place. It
	 * copies the position, duration and tracks, stops and releases the old player under the lock,
	 * then runs init, leanback setup and start again if the surface is still alive. For example,
	 * at 65000 ms playback restarts from 60000; at 15000 ms startPosition keeps its earlier value.
	 */
	private void restartPlayback()
	{
		synchronized(playerLock) {
			if (player != null) {
				try {
					duration = player.getDuration();
					lastPosition = player.getCurrentPosition();
					if(lastPosition>20000) {
						startPosition = lastPosition - 5000;
					}
					audioIndex = player.getSelectedAudioIndex();
					subtitleIndex = player.getSubtitleIndex();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				player.stop();
				player.release();
			}
			player = null;
		}
		// Reloads mediainfo_keypress, one of the keys that trigger this restart.
		loadMediaInfoPref();
		Intent startingIntent = getActivity().getIntent();
		if (startingIntent.getAction() == android.content.Intent.ACTION_VIEW) {
			Log.d("PlayerFragment", "Restarted play uri:" + startingIntent.getData().toString());
			if (surface != null) {
				initPlayer(startingIntent.getData().toString());
				setupLeanback();
				startPlayback(startingIntent.getData());
			}
		}
	}

	/**
	 * Shows the stored point as hh:mm:ss. For example, 3725 seconds gives tmp 62, hour 1, minute
	 * 2, second 5, shown as 01:02:05. Cancelling the dialog finishes the screen with
	 * RESULT_CANCELED.
	 */
	private void askResume(int resumeFrom, final Uri uri)
	{
		Log.d("PlayerFragment", "Planned to resume from: "+resumeFrom);
		Resources r = getResources();
		int tmp = resumeFrom / 60;
		int startHour = tmp/60;
		int startMinute = tmp%60;
		int startSecond = resumeFrom%60;

		String dur = "" + ((startHour<10)?"0":"") + startHour+":"+((startMinute<10)?"0":"")+startMinute+":"+((startSecond<10)?"0":"")+startSecond;

		CharSequence[] items = {
				r.getString(R.string.resume_from_time)+" "+dur,
				r.getString(R.string.resume_no)};
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setCancelable(true);
		b.setTitle(r.getString(R.string.resume_from));
		final int resumeFromFinal = resumeFrom;
		b.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				// Item 0 resumes at the stored second times 1000, and item 1 keeps startPosition.
				// Either way the record is deleted and the steps deferred by startPlayback run.
				if(id == 0) {
					startPosition = resumeFromFinal*1000;
				}
				deleteResume();
				player.setStartPercent(startPosition);
				loadStreamIndexes();
				player.setDataSource(uri, forcedName);
			}
		});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finishWithResult(Activity.RESULT_CANCELED);
			}
		});
		b.show();
	}

	/**
	 * Saves three things from lastPosition and duration, which callers must copy before the player
	 * is released: a resume row, a watched percentage and the chosen track indexes. Nothing is
	 * written without a resume key, and any exception is logged and skips the rest.
	 */
	private void saveResumeState()
	{
		try {
			String movieUrl = getActivity().getIntent().getData().toString();
			String resumeKey = getResumeKey();
			if(resumeKey == null) {
				return;
			}

			int seconds = lastPosition / 1000;
			int durationSeconds = duration / 1000;
			// Positions within the first or last 120 seconds are not saved. For example, 600 s of
			// a 3600 s video stores 597, while 3500 s of 3600 s stores nothing.
			if (seconds > 120 && durationSeconds - seconds > 120)
			{
				// Store the position 3 seconds earlier
				seconds -= 3;
				String noParamsPath = resumeKey;
				// The query string is dropped only for the extension test; the stored key keeps
				// it. For example, movie.mkv?token=x is tested as .mkv.
				int qm = noParamsPath.indexOf('?');
				if(qm>0)
				{
					noParamsPath = noParamsPath.substring(0, qm);
				}

				// The position is saved only for forceresume, upnp: URIs or one of the listed
				// extensions.
				boolean isFile = forceResume;
				if(movieUrl.startsWith("upnp:")) {
					isFile = true;
				}
				int dotIndex = noParamsPath.lastIndexOf('.');
				if(dotIndex > 0) {
					String extension = noParamsPath.substring(dotIndex).toLowerCase();
					Log.d("PlayerFragment", "Resume ext: "+extension);
					if(extension.equals(".mov") ||
							extension.equals(".mp4")	||
							extension.equals(".m4v")	||
							extension.equals(".mkv")	||
							extension.equals(".avi")	||
							extension.equals(".wmv")	||
							extension.equals(".flv")	||
							extension.equals(".divx")	||
							extension.equals(".mpeg")	||
							extension.equals(".ts")		||
							extension.equals(".m2ts")   ||
							extension.equals(".m3u8")
							) {
						isFile = true;
					}
				}

				if(isFile) {
					Log.d("PlayerFragment", "Saving resume: "+resumeKey);
					SQLiteDatabase db = database.getWritableDatabase();
					db.execSQL("INSERT INTO resume (url, start, lastviewed) VALUES (?,?,?)",
							new Object[]{resumeKey, seconds, (int)(System.currentTimeMillis()/1000)});
					Cursor c = db.query("resume",
							new String[] { "url", "start" },
							"url=?",
							new String[] { resumeKey },
							null, null, null);
					System.out.println("Rows:"+c.getCount());
					c.close();
					db.close();
				}
			}

			// Save watched state
			String name = getActivity().getIntent().getStringExtra("watchedname");
			String path = getActivity().getIntent().getStringExtra("watchedpath");
			// Runs only for videos over 300 seconds with non-empty watchedname and watchedpath
			// extras. It uses seconds, which may already be pulled back 3. For example, 1197 of
			// 3600 gives 33 (33.25 truncated); results below 10 are not written, and a stored
			// percent is only ever raised.
			if (durationSeconds > 300) {
				double watchPercent = seconds * 100;
				watchPercent /= (double) durationSeconds;
				if ((int) watchPercent >= 10) {
					if (name != null && path != null && !name.equals("") && !path.equals("")) {
						Log.d("PlayerFragment", "Completion path: " + path);
						// The path is hashed with PathHasher before it keys the completion row.
						path = PathHasher.hash(path);
						int watchPercentInt = (int) watchPercent;
						Log.d("PlayerFragment", "Saving watched state: " + seconds + "/" + durationSeconds + " " + watchPercentInt);

						SQLiteDatabase db = database.getWritableDatabase();
						Cursor c = db.query("completion",
								new String[]{"percent"},
								"path_hash=? AND name=?",
								new String[]{path, name},
								null, null, null);
						if (c.getCount() > 0) {
							c.moveToFirst();
							int oldrecord = c.getInt(0);
							Log.d("PlayerFragment", "Old record found: " + oldrecord);
							if (oldrecord < watchPercentInt) {
								ContentValues values = new ContentValues();
								values.put("percent", watchPercentInt);
								values.put("lastviewed", (int) (System.currentTimeMillis() / 1000));
								db.update("completion", values, "path_hash=? AND name=?", new String[]{path, name});
							}
						} else {
							db.execSQL("INSERT INTO completion (path_hash, name, percent, lastviewed) VALUES (?,?,?,?)", new Object[]{path, name, watchPercentInt, (int) (System.currentTimeMillis() / 1000)});
							Log.d("PlayerFragment", "New completion stored: " + name + " " + watchPercentInt + " " + path);
						}
						c.close();
						db.close();
					}
				}
			}
			// Inserts or updates the track pair under the same folded key that loadStreamIndexes
			// reads, so a choice made on one episode applies to the other episodes of that series.
			if (streamsChanged) {
				String key = getStreamKey(resumeKey);
				SQLiteDatabase db = database.getWritableDatabase();
				Cursor c = db.query("streams_indexes",
						new String[]{"audio", "subtitle"},
						"path_hash=?",
						new String[]{key},
						null, null, null);
				if(c.getCount()>0) {
					c.moveToFirst();
					ContentValues values = new ContentValues();
					values.put("lastviewed", (int) (System.currentTimeMillis() / 1000));
					values.put("audio", audioIndex);
					values.put("subtitle", subtitleIndex);
					db.update("streams_indexes", values, "path_hash=?", new String[] {key});
				} else {
					db.execSQL("INSERT INTO streams_indexes (path_hash, audio, subtitle, lastviewed) VALUES (?,?,?,?)",
							new Object[]{key, audioIndex, subtitleIndex, (int) (System.currentTimeMillis() / 1000)});
					Log.d("PlayerFragment", "New saved streams: "+resumeKey+" A:"+audioIndex+" S:"+subtitleIndex);
				}
				c.close();
				db.close();
			}
		} catch(Exception ex) {
			Log.d("PlayerFragment", "ERROR SAVING RESUME!");
			ex.printStackTrace();
		}
	}

	/**
	 * Fits the video inside the root view with letterbox or pillarbox bars, starting from full
	 * size. For a 1920x1080 screen (1.778), a 2.39 video gets height 1920/2.39 = 803 and y =
	 * 138.5. A 1.333 video gets width 1440 and x = 240. Within 0.05 of the screen ratio, or with
	 * ratio 0, the video fills the screen.
	 */
	private void fitVideoToRatio()
	{
		try {
			ViewGroup.LayoutParams lp = videoView.getLayoutParams();
			lp.width = videoView.getRootView().getWidth();
			lp.height = videoView.getRootView().getHeight();
			videoView.setX(0);
			videoView.setY(0);

			float ratio = player.getAspectRatio();

			if (ratio != 0) {
				int screenWidth = videoView.getRootView().getWidth();
				int screenHeight = videoView.getRootView().getHeight();
				float screenRatio = (float) screenWidth / (float) screenHeight;

				if (ratio - screenRatio > 0.05) {
					lp.height = (int) ((float) lp.width / ratio);
					videoView.setY((screenHeight - lp.height) / 2.0f);
				} else if (screenRatio - ratio > 0.05) {
					lp.width = (int) ((float) lp.height * ratio);
					videoView.setX((screenWidth - lp.width) / 2.0f);
				}
			}
			videoView.setLayoutParams(lp);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * If reading the indexes fails, the old values stay, but the rows are still redrawn.
	 */
	private void updateTrackState()
	{
		try {
			trackOptions.primaryIndex = player.getSelectedAudioIndex();
			trackOptions.secondaryIndex = player.getSubtitleIndex();
		} catch(Exception ex) {}
		rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size());
	}


	/**
	 * Builds a three-line summary for the controls subtitle: video info, audio as a 1-based index
	 * over the count plus its name, and subtitle state. For example, audio index 1 of 3 prints
	 * 2/3, and subtitle -1 prints off, 0 prints ext, and 2 of 4 prints 2/4. The selected subtitle
	 * name is added even when there are no subtitles.
	 */
	private void updateInfoText()
	{
		try {
			String videoName = player.getVideoInfo();
			if (videoName.equals("")) {
				videoName = "unknown";
			}
			String header = getString(R.string.mp_video) + ": " + videoName + "\n";
			int audioIndex = player.getSelectedAudioIndex();
			String activeAudio = "";
			if (player.isExternalAudioActive()) {
				activeAudio = "external";
			} else if (audioIndex >= 0) {
				activeAudio = player.getSelectedAudioName();
			}

			if (activeAudio.equals("")) {
				activeAudio = "unknown";
			}
			header += getString(R.string.mp_audio) + ": " + (audioIndex + 1) + "/" + player.getAudioTrackCount() + ", " + activeAudio + "\n";
			header += getString(R.string.mp_subtitle) + ": ";
			if (player.hasSubtitles()) {
				int subIndex = player.getSubtitleIndex();
				String activeSub = "";
				if (subIndex == -1) {
					activeSub += "off";
				} else if (subIndex == 0) {
					activeSub += "ext";
				} else {
					activeSub += "" + subIndex;
				}
				activeSub += "/" + player.getSubtitleTrackCount();
				header += activeSub + ", ";
			}
			header += player.getSelectedSubtitleName();

			playbackHelper.setSubtitle(header);
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Type 0 options select an audio track and type 1 options a subtitle track; both set
	 * streamsChanged so the choice is stored on exit. A speed click sets the player's speed and
	 * speedOptions, then redraws the rows so the new speed shows.
	 */
	private final class RowSelectionListener implements OnItemViewClickedListener {
		@Override
		public void onItemClicked(Presenter.ViewHolder viewHolder, Object o, RowPresenter.ViewHolder viewHolder2, Row row) {
			if (o instanceof TrackPresenter.TrackOption) {
				TrackPresenter.TrackOption option = (TrackPresenter.TrackOption) o;
				try {
					if(option.type == 0) {
						player.selectAudioTrack(option.index);
						streamsChanged = true;
					} else if(option.type == 1) {
						// Without subtitles, the click only clears the renderer.
						if (player.hasSubtitles()) {
							subtitleRenderer.resetAll();
							player.selectSubtitleTrack(option.index);
							streamsChanged = true;
						} else {
							subtitleRenderer.resetAll();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if(option.type == 0 || option.type == 1) {
					updateTrackState();
				}
				updateInfoText();
			} else if(o instanceof PlaybackSpeedPresenter.SpeedOption) {
				PlaybackSpeedPresenter.SpeedOption opt = (PlaybackSpeedPresenter.SpeedOption)o;
				if(player != null) {
					player.setPlaybackSpeed(opt.speed);
					speedOptions.speed = opt.speed;
					rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size());
				}
			}
		}
	}

	/**
	 * Steps to the next aspect mode, shows its name and stores it.
	 */
	public void cycleAspectRatio()
	{
		applyAspectRatio(true);
	}

	/**
	 * Guards finishWithResult so it runs once; onStart clears it.
	 */
	boolean finishing = false;
	/**
	 * Runs at most once until onStart clears finishing again. Result codes: 0 from onStop, 1 end
	 * of a single item, 2 end of item or requestNext in playlist mode, 3 requestPrevious in
	 * playlist mode, 4 after the error dialog, RESULT_CANCELED on session stop or a cancelled resume
	 * prompt.
	 */
	public void finishWithResult(int resultCode) {
		synchronized(this) {
			if(finishing) {
				Log.d("PlayerFragment", "Already finishing...");
				return;
			}
			finishing = true;
		}
		Log.i("PlayerFragment", "Finishing...");
		// The media session is deactivated first, before any saving.
		mediaSessionHelper.deactivate();

		// Position and tracks are copied before saveResumeState because the player is released
		// just after.
		synchronized(playerLock) {
			if (player != null) {
				try {
					duration = player.getDuration();
					lastPosition = player.getCurrentPosition();
					audioIndex = player.getSelectedAudioIndex();
					subtitleIndex = player.getSubtitleIndex();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		Intent result = new Intent();
		Log.d("PlayerFragment", "Save resume");
		saveResumeState();
		Log.d("PlayerFragment", "Save extra");
		// Result extras carry position and duration in the player's milliseconds plus the URL.
		// Without a player, only the data and url are set.
		if(player != null) {
			try {
				result.setData(getActivity().getIntent().getData());
				result.setAction(getActivity().getApplicationContext().getPackageName() + ".result");
				result.putExtra("position", player.getCurrentPosition());
				result.putExtra("url", getActivity().getIntent().getData().toString());
				result.putExtra("duration", player.getDuration());
			} catch(Exception ex) {}

			player.stop();
			player.release();
			player = null;
		} else {
			try {
				result.setData(getActivity().getIntent().getData());
				result.putExtra("url", getActivity().getIntent().getData().toString());
			} catch(Exception ex) {}
		}

		// While the device is dreaming, the activity stays open; the player has still been
		// released above.
		if(!dreaming) {
			Activity a = getActivity();
			if (a != null) {
				try {
					a.setResult(resultCode, result);
					a.finish();
					a.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	ListRow speedRow = null;
	/**
	 * Replaces the speed row instead of adding a second one: any old row is removed, and a new one
	 * is added only when the player supports speed changes. Rows are appended, so after a rebuild
	 * the speed row comes last. The local speedRow hides the field until it is stored at the end.
	 */
	void updateSpeedRow()
	{
		if(speedRow != null) {
			rowsAdapter.remove(speedRow);
			speedRow = null;
		}

		if(player != null) {
			if (player.isSpeedSupported()) {
				try {
					final PlaybackSpeedPresenter.SpeedOption[] options = PlaybackSpeedPresenter.buildSpeedOptions(speedOptions);
					HeaderItem speedHeader = new HeaderItem(getResources().getString(R.string.mp_speed));
					ListRow speedRow = new ListRow(speedHeader, new ObjectAdapter(new PlaybackSpeedPresenter()) {
						public Object get(int position) {
							return options[position];
						}

						public int size() {
							return options.length;
						}
					});
					rowsAdapter.add(speedRow);
					this.speedRow = speedRow;
				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public void onAspectChangeRequested() {
		cycleAspectRatio();
	}

	/**
	 * Hides the controls before entering picture-in-picture, then logs an enter_pip event with the
	 * URI; both steps swallow their errors.
	 */
	@Override
	@TargetApi(24)
	public void onPictureInPictureRequested() {
		playbackHelper.getHost().hideControlsOverlay(false);
		try {
			getActivity().enterPictureInPictureMode();
		} catch(Exception ex) {
			Log.e("PlayerFragment", "Error while entering PIP.");
		}
		try {
			Bundle bundle = new Bundle();
			bundle.putString("path", getActivity().getIntent().getData().toString());
			analytics.logEvent("enter_pip", bundle);
		} catch (Exception ex) {}
	}

	@Override
	public void onSessionSkipToPrevious() {
		requestPrevious();
	}

	/**
	 * Session transport commands go to controller, which is null before setupLeanback and after
	 * onDestroy.
	 */
	@Override
	public void onSessionFastForward() {
		if(controller != null) {
			controller.fastForward();
		}
	}

	@Override
	public void onSessionRewind() {
		if(controller != null) {
			controller.rewind();
		}
	}

	@Override
	public void onSessionSkipToNext() {
		requestNext();
	}

	/**
	 * Clearing resumeAfterFocus stops a later focus gain from restarting playback the user paused.
	 */
	@Override
	public void onSessionPause() {
		if(controller != null) {
			controller.pause();
		}
		resumeAfterFocus = false;
	}

	@Override
	public void onSessionPlay() {
		if(controller != null) {
			controller.play();
		}
	}

	/**
	 * A changed track list refreshes the selection marks, the speed row and the info text.
	 */
	@Override
	public void onTracksChanged() {
		updateTrackState();
		updateSpeedRow();
		updateInfoText();
	}

	/**
	 * Lines are handed to the renderer on the UI thread, whatever thread calls this; null clears
	 * the renderer.
	 */
	@Override
	public void onSubtitleLines(final SubtitleList.Line[] subtitleLines, final SubtitleList subtitleList) {
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(subtitleLines == null) {
					subtitleRenderer.resetAll();
				} else {
					subtitleRenderer.showLines(subtitleLines, subtitleList);
				}
			}
		});
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the visible one.
	 */
	public void showToastRes(int resId)
	{
		if(toast == null) {
			toast = Toast.makeText(getActivity().getApplicationContext(), resId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	public void showToast(String message)
	{
		if(toast == null) {
			toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT);
		} else {
			toast.setText(message);
		}
		toast.show();
	}

	MediaSessionController mediaSessionHelper;
	/**
	 * Refuses to rebuild from saved state: the activity is finished and the rest of setup is
	 * skipped. Otherwise it logs a play event, opens preferences and the database, reads extras,
	 * and prepares the media session and the receivers that onStart and onResume register.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			Log.i("PlayerFragment", "Do not re-create saved instances");
			getActivity().finish();
			return;
		}

		analytics = FirebaseAnalytics.getInstance(getActivity());
		Bundle analyticsBundle = new Bundle();
		analyticsBundle.putString("m", AppInfo.getAppStatus());
		analytics.logEvent("play", analyticsBundle);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		database = new DatabaseHelper(getActivity().getApplicationContext());

		readIntentExtras();
		mediaSessionHelper = new MediaSessionController(getActivity(), this);
		metadataReceiver = new PlayerFragment.MetadataReceiver();
		metadataFilter = new IntentFilter();
		metadataFilter.addAction("net.dramezo.metadata.action.PUSH_METADATA");
		loadMediaInfoPref();

		// DREAMING_STARTED sets dreaming, which stops finishWithResult from closing the activity
		// during onStop; onStop clears it afterwards.
		dreamingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dreaming = true;
			}
		};
		dreamingFilter = new IntentFilter();
		dreamingFilter.addAction("android.intent.action.DREAMING_STARTED");
	}

	/**
	 * Right edge from the last layout pass. Only a change in it reapplies the aspect mode, so
	 * ordinary relayouts cost nothing.
	 */
	private int lastLayoutRight = 0;
	/**
	 * A change in width, such as a resize, reapplies the stored aspect mode. The work is posted so
	 * it runs after the new layout is in place.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup topView = (ViewGroup)res;

		setControlsOverlayAutoHideEnabled(true);
		topView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if(player != null && right != lastLayoutRight) {
					lastLayoutRight = right;
					// Reapply the saved aspect ratio after the layout changed
					videoView.post(new Runnable() {
						@Override
						public void run() {
							applyAspectRatio(false);
						}
					});
				}
			}
		});

		return res;
	}

	/**
	 * Created in onCreate or readIntentExtras. Registered in onResume or onStart and unregistered
	 * in onPause or onStop, in matching pairs.
	 */
	PlayerFragment.AirplayReceiver airplayReceiver;
	IntentFilter airplayFilter;
	PlayerFragment.MetadataReceiver metadataReceiver;
	IntentFilter metadataFilter;
	BroadcastReceiver dreamingReceiver;
	IntentFilter dreamingFilter;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released only here: a screen kept open after onStop (dreaming) plays again on it.
		if(mediaSessionHelper != null) {
			mediaSessionHelper.release();
		}
		mediaSessionHelper = null;
		controller = null;
		playbackHelper = null;
		if(prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Watches preferences only while paused, so changes made in the settings screen are caught.
	 * onResume stops watching and restarts playback if a relevant key changed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(airplayMode) {
			getActivity().unregisterReceiver(airplayReceiver);
		}
		getActivity().unregisterReceiver(metadataReceiver);
		handler.removeCallbacks(seekTicker);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Leaving picture-in-picture reapplies the stored aspect mode after the view has its full-size
	 * layout.
	 */
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode);
		if(!isInPictureInPictureMode) {
			Runnable applyAr = new Runnable() {
				@Override
				public void run() {
					applyAspectRatio(false);
				}
			};
			videoView.post(applyAr);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(airplayMode) {
			getActivity().registerReceiver(airplayReceiver, airplayFilter);
		}
		getActivity().registerReceiver(metadataReceiver, metadataFilter);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		if(prefsChanged) {
			prefsChanged = false;
			restartPlayback();
		}
	}

	private boolean prefsChanged = false;
	/**
	 * Only marks prefsChanged for keys that affect playback or its display; the restart waits
	 * until onResume.
	 */
	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
	{
		if(key.equals("") ||
				key.equals("use_new_mediaengine") ||
				key.equals("media_engine_mode") ||
				key.equals("use_exo2_adaptive") ||
				key.equals("video_texture") ||
				key.equals("force_softvideo") ||
				key.equals("prefere_spdif") ||
				key.equals("prefere_spdif_mode") ||
				key.equals("prefere_dca_core") ||
				key.equals("display_rate_switch") ||
				key.equals("switch_to_uhd") ||
				key.equals("subtitleCharset") ||
				key.equals("prefAudioLanguage") ||
				key.equals("native_prebuffer") ||
				key.equals("mediainfo_keypress") ||
				key.equals("seek_autocommit") ||
				key.equals("display_wallclock") ||
				key.equals("subtitle_size") ||
				key.equals("subtitle_color") ||
				key.equals("audio_gain_percent") ||
				key.equals("audio_center_boost") ||
				key.equals("audio_drc") ||
				key.equals("audio_gain_percent") ||
				key.equals("force_dv")) {
			prefsChanged = true;
		}
	}

	/**
	 * Resets stopped and finishing so a screen started again after onStop can finish once more.
	 * Audio focus is requested (a failure is only logged), and dreaming is watched until onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		stopped = false;
		finishing = false;
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(PlayerFragment.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.e("PlayerFragment", "Can't get AudioFocus "+result);
		}
		getActivity().registerReceiver(dreamingReceiver, dreamingFilter);
	}

	/**
	 * Set when focus loss paused a playing player, so regaining focus resumes only what this code
	 * paused.
	 */
	boolean resumeAfterFocus = false;
	/**
	 * Transient loss, ducking and permanent loss all pause a playing player and remember to
	 * resume. Regaining focus calls play only if that flag is still set and the player is paused.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch(focusChange)
		{
			case android.media.AudioManager.AUDIOFOCUS_GAIN:
				if(resumeAfterFocus) {
					resumeAfterFocus = false;
					if(player != null) {
						if (player.isPaused()) {
							controller.play();
						}
					}
				}
				break;
			case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.i("PlayerFragment", "AF Transient");
				if(player != null) {
					if (player.isPlaying()) {
						resumeAfterFocus = true;
						controller.pause();
					}
				}
				break;
			case android.media.AudioManager.AUDIOFOCUS_LOSS:
				Log.i("PlayerFragment", "AF Loss");
				if(player != null) {
					if (player.isPlaying()) {
						resumeAfterFocus = true;
						controller.pause();
					}
				}
				break;
		}
	}

	/**
	 * Set by the DREAMING_STARTED receiver and read by finishWithResult during onStop, which then
	 * clears it.
	 */
	boolean dreaming = false;
	/**
	 * Unregisters the dreaming receiver first, then finishes with result 0, which saves state and
	 * releases the player but keeps the activity open while dreaming. needResume becomes 2, so
	 * playing again on this screen drops the resume record without a prompt and starts from
	 * startPosition.
	 */
	@Override
	public void onStop() {
		getActivity().unregisterReceiver(dreamingReceiver);
		finishWithResult(0);
		stopped = true;
		try {
			AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onStop();
		dreaming = false;
		needResume = 2;
	}

	/**
	 * Starts playback: only ACTION_VIEW intents play, running initPlayer, setupLeanback and
	 * startPlayback in that order.
	 */
	public void onSurfaceCreated(Surface surface)
	{
		Log.d("PlayerFragment", "Video surface created");
		this.surface = surface;

		Intent startingIntent = getActivity().getIntent();
		if(startingIntent.getAction() == android.content.Intent.ACTION_VIEW) {
			Log.d("PlayerFragment", "Play uri:"+startingIntent.getData().toString());
			initPlayer(startingIntent.getData().toString());
			setupLeanback();
			startPlayback(startingIntent.getData());
		}
	}

	/**
	 * The position goes into startPosition so a new surface starts there, and into lastPosition
	 * and duration for saveResumeState. After this, player is null until a new surface arrives.
	 */
	public void onSurfaceDestroyed()
	{
		Log.d("PlayerFragment", "Video surface destroyed");
		synchronized(playerLock)
		{
			if (player != null)
			{
				try {
					startPosition = player.getCurrentPosition();
					lastPosition = startPosition;
					Log.d("PlayerFragment", "Current position saved: "+startPosition);
					duration = player.getDuration();
				} catch(Exception e) {}

				player.release();
				player = null;
			}
		}
		surface = null;
	}

	public void setSubtitleRenderer(SubtitleRenderer renderer) {
		subtitleRenderer = renderer;
	}

	public void setSurfaceView(SurfaceView sv) {
		surfaceView = sv;
	}

	public void setVideoView(View vv) {
		videoView = vv;
	}

	public void setSubtitleView(SubtitleView sv) {
		subtitleView = sv;
	}

	/**
	 * Keeps the media session's position and paused state current on each progress tick; errors
	 * are swallowed.
	 */
	@Override
	public void onProgressTick()
	{
		if(mediaSessionHelper != null && player != null) {
			try {
				int position = player.getCurrentPosition();
				mediaSessionHelper.updatePosition(position, !player.isPlaying());
			} catch(Exception ex) {}
		}
	}

	public void requestPrevious()
	{
		// In playlist mode the caller decides what comes next; otherwise this moves to the previous
		// chapter or item.
		if(playlistMode) {
			finishWithResult(3);
		} else {
			showPreviousItem();
		}
	}

	/**
	 * In playlist mode it finishes with result 2; otherwise it moves to the next chapter or item.
	 */
	public void requestNext()
	{
		if(playlistMode) {
			finishWithResult(2);
		} else {
			showNextItem();
		}
	}

	@Override
	public void onPreviousRequested() {
		requestPrevious();
	}

	@Override
	public void onSessionStop() {
		finishWithResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onSessionSeekTo(long p) {
		player.seekToPosition((int)p, true);
	}

	@Override
	public void onSettingsRequested() {
		// Leaving for the settings screen pauses this one, which starts the preference watching
		// that can trigger a restart on return.
		startActivity(new Intent(getActivity(), PreferencesActivity.class));
	}

	@Override
	public void onNextRequested() {
		requestNext();
	}

	/**
	 * Runs once playback has started; it is ignored after release or when the fragment is
	 * detached. Audio-only media keeps the controls shown and hides the video, and anything else
	 * gets its stored aspect mode. It then passes the duration to the media session, sets the
	 * title (a fixed one in airplay mode without a forced name), builds the track rows and shows
	 * the info.
	 */
	@Override
	public void onStarted() {
		if(player == null) {
			return;
		}
		if(!isAdded()) {
			return;
		}
		if (player.isAudioOnly()) {
			playbackHelper.getHost().setControlsOverlayAutoHideEnabled(false);
			playbackHelper.setVideoVisible(false);
		} else {
			applyAspectRatio(false);
		}

		long duration = 0;
		try {
			duration = player.getDuration();
		} catch(Exception e) {}

		mediaSessionHelper.startPlayback(duration);
		currentTitle = (airplayMode && forcedName == null)?"Airplay":player.getTitle();
		playbackHelper.setTitle(currentTitle);
		mediaSessionHelper.setTitle(currentTitle);
		playbackHelper.refreshControls();
		buildTrackRows();
		updateInfoText();
		tickle();
		// With mediainfo_keypress set, the controls that tickle just showed are hidden again
		// straight away.
		if(mediaInfoOnKeypress) {
			try {
				playbackHelper.getHost().hideControlsOverlay(false);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onEnded()
	{
		// Result 2 tells a playlist caller to go on; 1 marks the end of a single item.
		finishWithResult(playlistMode ? 2 : 1);
	}

	/**
	 * Chapters come first: when previousChapter returns 0 or more, its name is shown and nothing
	 * else happens. Otherwise, or on error, the controller moves to the previous item.
	 */
	public void showPreviousItem()
	{
		try
		{
			int previous = player.previousChapter();
			if(previous >= 0) {
				try {
					showToast(player.getChapterName(previous));
				} catch (Exception ex) {
				}
				return;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		if(controller != null) {
			controller.previous();
		}
	}

	/**
	 * Hat (D-pad) input beyond 0.2 returns false and is left to other handling. Otherwise any
	 * pending seek repeat is cancelled and restarted only while the X axis is beyond 0.2, so
	 * releasing the stick stops seeking.
	 */
	public boolean onJoystickMotion(MotionEvent motionEvent) {
		if(Math.abs(motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X)) > 0.2 || Math.abs(motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y)) > 0.2) {
			return false;
		}
		handler.removeCallbacks(seekTicker);
		axisValue = motionEvent.getAxisValue(MotionEvent.AXIS_X);
		if(Math.abs(axisValue) > 0.2) {
			seekTicker.run();
		}
		tickle();
		return true;
	}

	/**
	 * Maps keys to player actions, returning true for handled keys and false for all others.
	 */
	boolean onKeyCommand(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BUTTON_L1:
				showNextItem();
				return true;
			case KeyEvent.KEYCODE_BUTTON_R1:
				showPreviousItem();
				return true;
			case KeyEvent.KEYCODE_PROG_YELLOW:
			case KeyEvent.KEYCODE_A:
			case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
			case 1000004:
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
				cycleAudioTrack();
				return true;
			case KeyEvent.KEYCODE_PROG_BLUE:
			case KeyEvent.KEYCODE_CAPTIONS:
			case KeyEvent.KEYCODE_S:
				cycleSubtitleTrack();
				return true;
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9: {
				// Digit keys seek to 0%..90% of the duration
				float percentage = (float) (keyCode - KeyEvent.KEYCODE_0) / 10.0f;
				// For example, key 3 on a 3600000 ms video gives 0.3, seeks to 1080000 and shows
				// 30%. Nothing happens when the duration is 0 or less.
				try {
					float trackLength = player.getDuration();
					if(trackLength > 0) {
						float seekPosition = trackLength * percentage;
						player.seekTo((int) seekPosition);
						showToast( getResources().getString(R.string.seeking_to) + " " + ((int) (percentage * 100.0f)) + "%");
					}
				} catch(Exception e) {}
				return true;
			}
			case KeyEvent.KEYCODE_E:
				if(player != null) {
					player.toggleExternalAudio();
				}
				return true;
			case KeyEvent.KEYCODE_X:
			case KeyEvent.KEYCODE_PROG_RED:
			case 301:
				cycleAspectRatio();
				return true;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				player.togglePlayPause();
				return true;
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_INFO:
				tickle();
				return true;
			case KeyEvent.KEYCODE_R: {
				// R shifts the alternate audio offset by -200 ms and T by +200 ms. The toast shows
				// the resulting total, with a plus sign only when positive, for example +400.
				int resultOffset = player.shiftAltAudioOffset(-200);
				String sign = "";
				if(resultOffset>0) {
					sign = "+";
				}
				showToast("Alt soundtrack offset set to "+sign+resultOffset+" msec.");
				return true;
			}
			case KeyEvent.KEYCODE_T: {
				int resultOffset = player.shiftAltAudioOffset(200);
				String sign = "";
				if(resultOffset>0) {
					sign = "+";
				}
				showToast("Alt soundtrack offset set to "+sign+resultOffset+" msec.");
				return true;
			}
			case KeyEvent.KEYCODE_COMMA: {
				// Comma and period move the subtitle offset by 500 ms each way; the toast shows
				// the total.
				int resultOffset = player.shiftSubtitleOffset(-500);
				String sign = "";
				if(resultOffset>0) {
					sign = "+";
				}
				showToast("Subtitle offset set to "+sign+resultOffset+" msec.");
				return true;
			}
			case KeyEvent.KEYCODE_PERIOD: {
				int resultOffset = player.shiftSubtitleOffset(500);
				String sign = "";
				if(resultOffset>0) {
					sign = "+";
				}
				showToast("Subtitle offset set to "+sign+resultOffset+" msec.");
				return true;
			}
			case KeyEvent.KEYCODE_CHANNEL_UP:
				showPreviousItem();
				return true;
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				showNextItem();
				return true;
		}
		return false;
	}

	/**
	 * Skipped once stopped. Otherwise it shows a dialog that cannot be cancelled, with the error
	 * message appended, whose OK finishes with result 4. It also logs player_error with the URI.
	 */
	@Override
	public void onError(PlaybackError error) {
		if(stopped) {
			return;
		}
		String message = getResources().getString(R.string.media_error_cantplay);
		if(error != null) {
			message += "\n\n"+error.getMessage();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finishWithResult(4);
			}
		});
		AlertDialog dlg = builder.create();
		dlg.setTitle(R.string.media_error);
		dlg.show();
		try {
			Bundle bundle = new Bundle();
			bundle.putString("path", getActivity().getIntent().getData().toString());
			analytics.logEvent("player_error", bundle);
		} catch (Exception ex) {}
	}

	/**
	 * Chapters come first: a nextChapter result of 0 or more shows that chapter's name. Otherwise,
	 * or on error, the controller moves to the next item.
	 */
	public void showNextItem()
	{
		try {
			int next = player.nextChapter();
			if(next >= 0) {
				try {
					showToast(player.getChapterName(next));
				} catch (Exception ex) {
				}
				return;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		if(controller != null) {
			controller.next();
		}
	}

	/**
	 * Remote commands arrive as an action extra. stop finishes the activity directly, and onStop
	 * then runs the usual saving. seek passes the position extra (0 when missing) to the
	 * controller, and pause and play forward to it.
	 */
	public class AirplayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if(action.equals("stop")) {
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			} else if(action.equals("seek")) {
				int seekPosition = intent.getIntExtra("position", 0);
				if(controller != null) {
					controller.seekTo(seekPosition);
				}
			} else if(action.equals("pause")) {
				if(controller != null) {
					controller.pause();
				}
			} else if(action.equals("play")) {
				if(controller != null) {
					controller.play();
				}
			}
		}
	}

	/**
	 * Only pushsubtitle is recognised, and its subtext is written to the log.
	 */
	public class MetadataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if(action.equals("pushsubtitle")) {
				String text = intent.getStringExtra("subtext");
				Log.d("PlayerFragment", "Subtitle:"+text);
			}
		}
	}

	// aspectMode 1: narrow video, 2: wide video, otherwise a standard ratio
	int applyAspect(int aspectMode, int modeNum, boolean showToasts)
	{
		// Sizes and places videoView for modeNum within the aspect class and returns the mode
		// used, so callers store the wrapped value. Narrow and wide classes have modes 0 to 3 and
		// the standard class 0 to 4; a higher number wraps to 0. Modes needing a ratio do nothing
		// when it is 0, and exceptions are only printed.
		try {
			if(aspectMode == 1) {
				if(modeNum > 3) {
					modeNum = 0;
				}
				switch(modeNum) {
					case 0:
						fitVideoToRatio();
						if(showToasts) {
							showToastRes(R.string.aspect_letterbox);
						}
						break;
					case 1: {
						ViewGroup.LayoutParams lp = videoView.getLayoutParams();
						lp.height = videoView.getRootView().getHeight();
						lp.width = videoView.getRootView().getWidth();
						videoView.setY(0);
						videoView.setX(0);
						videoView.setLayoutParams(lp);
						if(showToasts) {
							showToastRes(R.string.aspect_stretch);
						}
						break;
					}
					// Fills the width and crops top and bottom. For example, a 1.333 video on
					// 1920x1080 gets height 1440 and y = -180.
					case 2: {
						float ratio = player.getAspectRatio();
						if(ratio == 0) {
							break;
						}
						ViewGroup.LayoutParams lp2 = videoView.getLayoutParams();
						lp2.width = videoView.getRootView().getWidth();
						lp2.height = (int) ((float) lp2.width / ratio);
						videoView.setX(0);
						videoView.setY(-(lp2.height - videoView.getRootView().getHeight()) / 2);
						videoView.setLayoutParams(lp2);
						if(showToasts) {
							showToastRes(R.string.aspect_crop);
						}
						break;
					}
					// Half-way between fit and crop. On 1920x1080 at 1.333: videoWidth 1440,
					// sideGap 240, width 1680, x 120, height 1080*1680/1440 = 1260, y = -90.
					case 3: {
						float ratio = player.getAspectRatio();
						if(ratio == 0) {
							break;
						}
						int screenHeight = videoView.getRootView().getHeight();
						int videoWidth = (int) (ratio * (float) screenHeight);
						int sideGap = (videoView.getRootView().getWidth() - videoWidth) / 2;
						int targetWidth = videoWidth + sideGap;
						int targetX = sideGap / 2;
						int targetHeight = (int) ((float) screenHeight * ((float) targetWidth / videoWidth));
						int targetY = -(targetHeight - screenHeight) / 2;
						ViewGroup.LayoutParams lp2 = videoView.getLayoutParams();
						lp2.height = targetHeight;
						lp2.width = targetWidth;
						videoView.setY(targetY);
						videoView.setX(targetX);
						videoView.setLayoutParams(lp2);
						if(showToasts) {
							showToastRes(R.string.aspect_combined);
						}
						break;
					}
				}
			} else if(aspectMode == 2) {
				if(modeNum > 3) {
					modeNum = 0;
				}
				switch(modeNum) {
					case 0:
						fitVideoToRatio();
						if(showToasts) {
							showToastRes(R.string.aspect_default);
						}
						break;
					case 1: {
						ViewGroup.LayoutParams lp = videoView.getLayoutParams();
						lp.height = videoView.getRootView().getHeight();
						lp.width = videoView.getRootView().getWidth();
						videoView.setY(0);
						videoView.setX(0);
						videoView.setLayoutParams(lp);
						if(showToasts) {
							showToastRes(R.string.aspect_stretch);
						}
						break;
					}
					// Fills the height and crops the sides. For example, a 2.4 video on 1920x1080
					// gets width 2592 and x = -336.
					case 2: {
						float ratio = player.getAspectRatio();
						if(ratio == 0) {
							break;
						}
						ViewGroup.LayoutParams lp2 = videoView.getLayoutParams();
						lp2.height = videoView.getRootView().getHeight();
						lp2.width = (int) ((float) lp2.height * ratio);
						videoView.setY(0);
						videoView.setX(-(lp2.width - videoView.getRootView().getWidth()) / 2);
						videoView.setLayoutParams(lp2);
						if(showToasts) {
							showToastRes(R.string.aspect_crop);
						}
						break;
					}
					// Half-way between fit and crop. On 1920x1080 at 2.4: videoHeight 800, gap
					// 140, height 940, y 70, width 1920*940/800 = 2256, x = -168.
					case 3: {
						float ratio = player.getAspectRatio();
						if(ratio == 0) {
							break;
						}
						int screenWidth = videoView.getRootView().getWidth();
						int videoHeight = (int) ((float) screenWidth / ratio);
						int sideGap = (videoView.getRootView().getHeight() - videoHeight) / 2;
						int targetHeight = videoHeight + sideGap;
						int targetY = sideGap / 2;
						int targetWidth = (int) ((float) screenWidth * ((float) targetHeight / videoHeight));
						int targetX = -(targetWidth - screenWidth) / 2;
						ViewGroup.LayoutParams lp2 = videoView.getLayoutParams();
						lp2.height = targetHeight;
						lp2.width = targetWidth;
						videoView.setY(targetY);
						videoView.setX(targetX);
						videoView.setLayoutParams(lp2);
						if(showToasts) {
							showToastRes(R.string.aspect_combined);
						}
						break;
					}
				}
			} else {
				if(modeNum > 4) {
					modeNum = 0;
				}
				switch(modeNum) {
					case 0:
						fitVideoToRatio();
						if(showToasts) {
							showToastRes(R.string.aspect_default);
						}
						break;
					case 1: {
						ViewGroup.LayoutParams lp = videoView.getLayoutParams();
						lp.height = videoView.getRootView().getHeight();
						lp.width = videoView.getRootView().getWidth();
						videoView.setY(0);
						videoView.setX(0);
						videoView.setLayoutParams(lp);
						if(showToasts) {
							showToastRes(R.string.aspect_stretch);
						}
						break;
					}
					// Zooms by 1.33 around the centre; 1920x1080 becomes 2553x1436 at x -316, y
					// -178.
					case 2:
						if(player.getAspectRatio() != 0) {
							int screenHeight = videoView.getRootView().getHeight();
							int screenWidth = videoView.getRootView().getWidth();
							int targetHeight = (int)((float)screenHeight*1.33f);
							int targetWidth = (int)((float)screenWidth*1.33f);
							int targetX = -(targetWidth - screenWidth)/2;
							int targetY = -(targetHeight - screenHeight)/2;
							ViewGroup.LayoutParams lp2 = videoView.getLayoutParams();
							lp2.height = targetHeight;
							lp2.width = targetWidth;
							videoView.setY(targetY);
							videoView.setX(targetX);
							videoView.setLayoutParams(lp2);
							if(showToasts) {
								showToastRes(R.string.aspect_crop);
							}
						}
						break;
					// Zooms by 1.15 around the centre; 1920x1080 becomes 2208x1242 at x -144, y
					// -81.
					case 3:
						if(player.getAspectRatio() != 0) {
							int screenHeight = videoView.getRootView().getHeight();
							int screenWidth = videoView.getRootView().getWidth();
							int targetHeight = (int)((float)screenHeight*1.15f);
							int targetWidth = (int)((float)screenWidth*1.15f);
							int targetX = -(targetWidth - screenWidth)/2;
							int targetY = -(targetHeight - screenHeight)/2;
							ViewGroup.LayoutParams lp2 = videoView.getLayoutParams();
							lp2.height = targetHeight;
							lp2.width = targetWidth;
							videoView.setY(targetY);
							videoView.setX(targetX);
							videoView.setLayoutParams(lp2);
							if(showToasts) {
								showToastRes(R.string.aspect_combined);
							}
						}
						break;
					// Forces 4:3 at full height; 1080 high gives width 1440, centred at x 240 on a
					// 1920 screen.
					case 4: {
						ViewGroup.LayoutParams lp2 = videoView.getLayoutParams();
						lp2.height = videoView.getRootView().getHeight();
						lp2.width = lp2.height*40/30;
						videoView.setY(0);
						videoView.setX(-(lp2.width-videoView.getRootView().getWidth())/2);
						videoView.setLayoutParams(lp2);
						if(showToasts) {
							showToastRes(R.string.aspect_43);
						}
						break;
					}
				}
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return modeNum;
	}

	/**
	 * Reads the stored mode for the aspect class from last_aspect_ratio_<class>. A toggle adds
	 * one, shows a toast and stores the wrapped result. For example, narrow mode 3 becomes 4,
	 * which applyAspect wraps, so 0 is stored. Without a toggle, the stored mode is applied again
	 * silently. Portrait video returns early.
	 */
	public void applyAspectRatio(boolean forceToggle)
	{
		int modeNum;
		int aspectMode = getAspectMode();
		Log.i("PlayerFragment", "Ratio mode: "+aspectMode);
		if(aspectMode < 0) return;

		String aspectModeKey = "last_aspect_ratio_"+aspectMode;
		modeNum = prefs.getInt(aspectModeKey, 0);

		if(forceToggle == true)
		{
			modeNum++;
		}

		int finalModeNum = applyAspect(aspectMode, modeNum, forceToggle);
		if(forceToggle == true) {
			SharedPreferences.Editor prefe = prefs.edit();
			prefe.putInt(aspectModeKey, finalModeNum);
			prefe.commit();
		}
	}

	/**
	 * Positive deflection seeks forward and negative seeks backward, with the size of the
	 * deflection passed as a positive value. Readings between -0.2 and 0.2 do nothing.
	 */
	void applyAxisSeek()
	{
		try {
			if(axisValue >= 0.2) {
				controller.seekForward(axisValue);
			} else if(axisValue <= -0.2) {
				controller.seekBackward(-axisValue);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/** Mouse hovers show the controls only while they are up. */
	public boolean wantsHoverEvents() {
		return isControlsOverlayVisible();
	}

	/** A mouse click or hover shows the controls and restarts their fade-out. */
	public void onMouseActivity() {
		tickle();
	}
}
