/*
 * Plays one media URI, and sends playlist-like intents on to PlaylistManagerActivity instead. On
 * creation it picks a TextureView or a SurfaceView for video from the video_texture preference. It
 * then finds the PlayerFragment tagged player_tag and hands it the video view, a subtitle overlay
 * surface and a SubtitleRenderer built over two sets of four text views. Surface callbacks tell
 * the fragment when a video Surface appears or goes away. Key and generic motion events go either
 * to local subtitle and exit handling or to the fragment. A static reference to the started
 * activity lets a newly created player finish an older one.
 */
package net.dramezo.videoplayer;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.Calendar;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import diagnostics.AppInfo;
import app.mediaengine.ColorNames;
import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.R;
import app.subtitle.SubtitleRenderer;

public class PlayerActivity extends androidx.fragment.app.FragmentActivity implements SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener {
	/**
	 * Set in onStart and cleared in onStop only if it still points here, so onCreate of a new
	 * activity can find and finish a previous one that is still started.
	 */
	private static PlayerActivity instance = null;

    private SurfaceView nativeSurface = null;
    /**
     * Overlay surface handed to the fragment; its z-order against the video depends on which video
     * view is in use.
     */
    private SurfaceView subtitleSurface;
    private TextureView textureView = null;
    private PlayerFragment playerFragment;
    private View videoView;
    private SharedPreferences prefs;
    private TextView wallclockView = null;
    BroadcastReceiver timeTickReceiver;
    private SubtitleRenderer subtitleRenderer;
    /**
     * Two parallel sets of four subtitle lines; every size change is applied to both sets, index
     * by index.
     */
    private TextView subtitleViews[] = new TextView[4];
    private TextView subtitleViewsAlt[] = new TextView[4];
    /**
     * Size in the default unit of TextView.setTextSize, scaled pixels; 28 is only the fallback
     * when subtitle_size is unset, and the minus and equals keys keep it within 15 to 40.
     */
    int subtitleSize = 28;
    /**
     * Loaded from player_2tap_exit at the end of onCreate; when true, back or escape must be
     * pressed twice within 3000 ms to leave.
     */
    boolean doubleTapExit = false;
    /**
     * Starts at construction time, so with double-tap exit on, a first back press within 3 s of
     * that already exits.
     */
    long lastBackPressTime = System.currentTimeMillis();

    /**
     * Reads the subtitle preferences and pushes them into both subtitle paths: the
     * SubtitleRenderer over the text views and the ExoPlayer SubtitleView. It must run after
     * prefs, playerFragment and all eight text views are set, which onCreate arranges.
     */
    private void applySubtitleStyle() {
        boolean showWallClock = prefs.getBoolean("display_wallclock", false);
        // Unless enabled, the wall clock view stays hidden and the field stays null, so
        // updateClock does nothing.
        if (showWallClock) {
            wallclockView = (TextView)findViewById(R.id.wallclock_txt);
            wallclockView.setVisibility(View.VISIBLE);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int subColor = ColorNames
                .parseColor(
                        prefs.getString(
                                "subtitle_color", ""));
        // A negative parse result falls back to opaque white; otherwise the alpha byte is forced
        // to full, so a color given without alpha still shows.
        if (subColor < 0)
            subColor = Color.rgb(255, 255, 255);
        else
            subColor |= 0xFF000000;

        // The last argument restores the vertical offset that the K and M keys saved.
        subtitleRenderer = new SubtitleRenderer(
                subtitleViews,subtitleViewsAlt, metrics, subColor,0, prefs.getInt("subtitle_y_shift", 0));

        // The size is stored as a string preference; the current field value only serves as its
        // default text.
        subtitleSize = Integer.parseInt(
                prefs.getString("subtitle_size", (new Integer(subtitleSize)).toString()));
        for (int i = 0; i < subtitleViews.length; i++) {
            subtitleViews[i].setTextSize(subtitleSize);
            subtitleViewsAlt[i].setTextSize(subtitleSize);
        }

        playerFragment.setSubtitleRenderer(subtitleRenderer);

        // Apply exoplayer styles
        SubtitleView subtitleView = (SubtitleView) findViewById(R.id.exo_subtitles);
        // Text in the chosen color on transparent background and window colors, with edge type 1
        // drawn in black, or in white when the text itself is black, so the edge still contrasts.
        CaptionStyleCompat subFormat =
                new CaptionStyleCompat(
                        subColor,
                        0,
                        0,
                        1,
                        subColor !=
                                Color.BLACK ?
                                Color.BLACK
                                :
                                Color.WHITE, null);
        subtitleView.setStyle(subFormat);
        // ExoPlayer's view gets the same number, but in density-independent pixels.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP,
                subtitleSize);
        playerFragment.setSubtitleView(subtitleView);
    }

    /**
     * Writes the current time in the device's 12 or 24 hour format; it is called on resume and on
     * each time tick broadcast.
     */
    private void updateClock() {

        Calendar cal = Calendar.getInstance();
        String timeString = DateFormat.getTimeFormat(this).format(cal.getTime());
        if (wallclockView != null)
            wallclockView.setText(timeString);

    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AppInfo.init(this.getApplicationContext());

		// Any of these six M3U MIME types marks the intent as a playlist, but the path check below
		// can override it.
		boolean pls = false;
		String mimeType = getIntent().getType();
		if (mimeType != null) {
			pls =
			(mimeType.equals("audio/x-mpegurl")
			||
			mimeType.equals("video/x-mpegurl")
			||
			mimeType.equals("audio/mpegurl")
			||
			mimeType.equals("video/mpegurl")
			||
			mimeType.equals("audio/m3u")
			||
			mimeType.equals("video/m3u")
			);
		}

        // The path wins over the MIME type: a path containing m3u8 is played as a single stream,
        // and any other path containing m3u is a playlist. For example /media/LIST.M3U lowercases
        // to contain m3u but not m3u8, so pls becomes true; /live/index.m3u8 makes it false even
        // with an x-mpegurl type. m3u8 is tested first because it also contains m3u.
        String url = getIntent().getData().getPath();
        if (url != null) {
            if (url.toLowerCase().contains("m3u8")) {
                pls = false;
            } else if (url.toLowerCase().contains("m3u")) {
                pls = true;
            }
        }

		// The same intent, data and extras included, is re-targeted to the playlist manager, and
		// this activity ends before any layout is set.
		if (pls) {
			Intent launchIntent = getIntent();
			launchIntent.setClass(this, PlaylistManagerActivity.class);
            Log.i("PlaybackActivity2", "Playlist found. Redirecting to playlist manager...");
			startActivity(launchIntent);
			finish();
			return;
		}

        // On API 26 and later the proxy service is started explicitly; any failure here is ignored
        // and creation continues.
        try {
            if (Build.VERSION.SDK_INT>=26) {
                Intent serviceIntent = new Intent(this,
                        MediaProxyService.class);
                this.startService(serviceIntent);
            }
        } catch (Exception e) {}

		try {
			// A different player that is still started is told to finish with result 0 and is
			// closed, so only one player runs at a time.
			if (instance != null && instance != this) {
                Log.d("PlaybackActivity2", "Another instance is running. Finish it.");
                try {
                    instance.playerFragment.finishWithResult(0);
                } catch (Exception e) {}
				instance.finish();
				instance = null;
			}
		} catch (Exception e) {
            e.printStackTrace();
        }

		setContentView(R.layout.activity_playback);
		
		// Keeps the screen on, and turns it on, while this window is showing.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // After this branch, one of textureView and nativeSurface is set and the other stays null;
        // onDestroy and the surface callbacks rely on that to tell the two modes apart.
        if (prefs.getBoolean("video_texture", false)) {
            textureView = (TextureView) findViewById(R.id.surface_view_texture);
            textureView.setVisibility(View.VISIBLE);
            textureView.setSurfaceTextureListener(this);
            videoView = textureView;
        } else {
            nativeSurface = (SurfaceView) findViewById(R.id.surface_view_native);
            nativeSurface.setVisibility(View.VISIBLE);
            nativeSurface.getHolder().addCallback(this);
            videoView = nativeSurface;
        }

        Fragment fragment = getFragmentManager().findFragmentByTag(
                "player_tag");
        // playerFragment is used without a null check from here on, so the layout must provide
        // this fragment.
        if (fragment instanceof PlayerFragment) {
            playerFragment = (PlayerFragment) fragment;
            playerFragment.setVideoView(videoView);
        }

        subtitleSurface = (SurfaceView) findViewById(R.id.surface_subtitle);
        // Video is rendered to a native surface
        if (nativeSurface != null) {
            // Use media overlay when underlying surface is present
            subtitleSurface.setZOrderMediaOverlay(true);
        } else {
            // Or use top overlay when underlying surface is texture view
            subtitleSurface.setZOrderOnTop(true);
        }

        // This activity is the callback for both surfaces; surfaceCreated and surfaceDestroyed
        // compare holders to tell them apart.
        subtitleSurface.getHolder().addCallback(this);
        playerFragment.setSurfaceView(subtitleSurface);

        // The text views must be found before applySubtitleStyle, which sizes each of them.
        subtitleViews[0] = (TextView) findViewById(R.id.subtitledisplay_text_1);
        subtitleViews[1] = (TextView) findViewById(R.id.subtitledisplay_text_2);
        subtitleViews[2] = (TextView) findViewById(R.id.subtitledisplay_text_3);
        subtitleViews[3] = (TextView) findViewById(R.id.subtitledisplay_text_4);
        subtitleViewsAlt[0] = (TextView) findViewById(R.id.subtitledisplay_text_5);
        subtitleViewsAlt[1] = (TextView) findViewById(R.id.subtitledisplay_text_6);
        subtitleViewsAlt[2] = (TextView) findViewById(R.id.subtitledisplay_text_7);
        subtitleViewsAlt[3] = (TextView) findViewById(R.id.subtitledisplay_text_8);
        applySubtitleStyle();

        // The listener is not notified when the texture is already available,
        // so in that case notify the player directly
        if (textureView != null) {
            if (textureView.isAvailable()) {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), 0,0);
            }
        }

        doubleTapExit = prefs.getBoolean("player_2tap_exit", false);
	}

	@Override
	public void onDestroy() {

        super.onDestroy();

		// Only the callback that matches the video mode chosen in onCreate is removed.
		if (nativeSurface != null) {
            nativeSurface.getHolder().removeCallback(this);
        } else if (textureView != null) {
                    textureView.setSurfaceTextureListener(null);
        }

		Log.d("PlaybackActivity2", "PlayerActivity activity DESTROYED");
	}

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        try {
            // Joystick moves are handled by the fragment and its answer is returned directly;
            // other joystick actions and all other sources fall through to the default handling.
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return playerFragment.onJoystickMotion(event);
                }
            } else if (event.getSource() == InputDevice.SOURCE_MOUSE) {
                // Mouse button releases always count as activity; hover moves count only while the
                // fragment asks for them.
                if (
                        event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE
                        ||
                        (
                                event.getAction() ==  MotionEvent.ACTION_HOVER_MOVE
                                &&
                                playerFragment.wantsHoverEvents()
                        )
                ) {
                    playerFragment.onMouseActivity();
                }
            }
        } catch (Exception e) {}
        return super.onGenericMotionEvent(event);
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("PlaybackActivity2", "Key pressed: " + keyCode);

        // A NullPointerException anywhere in the handling is logged and the key is reported as not
        // handled.
        try {

		switch (keyCode) {
		    case KeyEvent.KEYCODE_BACK:
		    case KeyEvent.KEYCODE_ESCAPE:
                // A press more than 3000 ms after the previous one only shows a toast; a second
                // press within 3000 ms finishes. Example: presses at 10000 and 11500 ms give a
                // toast, then exit, since 1500 is not over 3000. The time is updated on every
                // press, so a late second press just shows the toast again.
                if (doubleTapExit) {
                    long now = System.currentTimeMillis();
                    if (now - lastBackPressTime > 3000) {
                        Toast.makeText(PlayerActivity.this,
                                R.string.sure_to_exit, Toast.LENGTH_SHORT).show();
                    } else {
                        playerFragment.finishWithResult(0);
                    }
                    lastBackPressTime = now;
                } else {
                    // In PlaylistManagerActivity, result 0 selects no further playlist item.
                    playerFragment.finishWithResult(0);
                }
				
				return true;
            case KeyEvent.KEYCODE_K:
                // K moves subtitles by -10 and M by +10. The renderer returns the total shift,
                // which is saved so applySubtitleStyle restores it next time. Demo text goes into
                // the first line of each set so the new position can be seen.
                int newShift = subtitleRenderer.shiftVertical(-10);
                subtitleViews[0]
                        .setText("Demo subtitle!\nDemo subtitle!");
                subtitleViewsAlt[0]
                        .setText("Demo subtitle!\nDemo subtitle!");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("subtitle_y_shift", newShift);
                // commit writes synchronously before the key is reported handled.
                editor.commit();
                Log.d("PlaybackActivity2", "Subtitle y shift changed to: " + newShift);
                return true;
		    case KeyEvent.KEYCODE_M:
                int newShift2= subtitleRenderer.shiftVertical(10);
                subtitleViews[0]
                        .setText("Demo subtitle!\nDemo subtitle!");
                subtitleViewsAlt[0]
                        .setText("Demo subtitle!\nDemo subtitle!");
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.putInt("subtitle_y_shift", newShift2);
                editor2.commit();
                Log.d("PlaybackActivity2", "Subtitle y shift changed to: " + newShift2);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                playerFragment.finishWithResult(0);
                return true;
            // Minus and equals change the size by one within 15..40. At a limit the value is put
            // back and the key is consumed with no toast, save or resize; for example, at 15,
            // minus gives 14, which is reset to 15, and the method returns.
            case KeyEvent.KEYCODE_MINUS:
                subtitleSize--;
                if (subtitleSize < 15) {
                    subtitleSize = 15;
                    return true;
                }
                playerFragment.showToast("Subtitle size changed to " +
                        subtitleSize);
                SharedPreferences.Editor editor3 = prefs.edit();
                // Stored as a string to match how applySubtitleStyle reads subtitle_size.
                editor3.putString("subtitle_size", (new Integer(subtitleSize)).toString());
                editor3.commit();
                for (int i = 0; i < subtitleViews.length; i++) {
                    subtitleViews[i].setTextSize(subtitleSize);
                    subtitleViewsAlt[i].setTextSize(subtitleSize);
                }
                return true;
            case KeyEvent.KEYCODE_EQUALS:
                subtitleSize++;
                // Same clamping at 40 as the floor of 15 above.
                if (subtitleSize > 40) {
                    subtitleSize = 40;
                    return true;
                }
                playerFragment.showToast("Subtitle size set to " +
                        subtitleSize);
                SharedPreferences.Editor editor4 = prefs.edit();
                editor4.putString("subtitle_size", (new Integer(subtitleSize)).toString());
                editor4.commit();
                for (int i = 0; i < subtitleViews.length; i++) {
                    subtitleViews[i].setTextSize(subtitleSize);
                    subtitleViewsAlt[i].setTextSize(subtitleSize);
                }
                return true;
            default:
            	// Keys the fragment does not handle reach the default activity handling.
            	if (playerFragment.onKeyCommand(keyCode, event))
                return true;
		}
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onNewIntent(Intent newIntent) {
        // The new intent is only logged; playback keeps the original data.
        super.onNewIntent(newIntent);
        Log.i("PlaybackActivity2", "Try to handle new intent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops clock updates while paused; an exception here, such as when no receiver is
            // registered, is ignored.
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        } catch (Exception e) {}
        try {
            // Asks to stay visible behind other activities; any exception is ignored.
            this.requestVisibleBehind(true);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is registered on every resume and removed in onPause, so at most one is
        // active at a time.
        timeTickReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    updateClock();
                }
            }
        };
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Time tick broadcasts arrive once a minute, so the clock is set right away instead of
        // waiting up to a minute.
        updateClock();
    }

	@Override
	protected void onStart() {
		super.onStart();
		instance = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (instance == this)
			instance = null;
	}

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
        // In texture mode the fragment gets a Surface wrapping the texture, both from this
        // listener and from the direct call in onCreate.
        playerFragment.onSurfaceCreated(new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        playerFragment.onSurfaceDestroyed();
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

        Log.d("PlaybackActivity2", "Surface changed: " + width + "x" + height);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // Only the video surface drives the fragment; creation of the subtitle surface is just
        // logged.
        if (nativeSurface != null && holder == nativeSurface.getHolder()) {
            playerFragment.onSurfaceCreated(holder.getSurface());
        } else if (holder == subtitleSurface.getHolder()) {
            Log.d("PlaybackActivity2", "Subtitle surface created");
        }

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Loss of the video surface is reported to the fragment; the subtitle surface needs no
		// action here.
		if (nativeSurface != null && holder == nativeSurface.getHolder()) {
            playerFragment.onSurfaceDestroyed();
        } else if (holder == subtitleSurface.getHolder()) {

        }
	}
}
