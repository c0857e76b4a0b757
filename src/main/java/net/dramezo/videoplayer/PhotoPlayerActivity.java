/*
 * Shows photos full screen in a cross-fading ImageSwitcher, either one location from the intent
 * data or, for "pls" URIs, the items of a playlist held by MediaProxyService. Each move through
 * the playlist binds to that service, asks its PlaylistController for an index, unbinds and passes
 * the item's URI to showPhoto. showPhoto opens the location through StreamFactory on an AsyncTask,
 * reads its EXIF orientation, decodes a downsampled bitmap and wraps it in a RotateDrawable when
 * needed. In playlist mode keys step through items or control a slideshow whose CountDownTimer
 * advances every 10 s. A failed load finishes the activity.
 */
package net.dramezo.videoplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;

import errors.CacheException;
import errors.ProxyException;
import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.R;
import playlist.Playlist;
import playlist.PlaylistController;
import app.stream2.DataSource;
import app.stream2.StreamFactory;

public class PhotoPlayerActivity  extends Activity {

	private ImageSwitcher imageSwitcher;
	private ProgressBar progressBar;
	/**
	 * True while the slideshow timer cycle is active; set only through setSlideshow and cleared in
	 * onStop.
	 */
	private boolean slideshowRunning = false;
	private CountDownTimer slideshowTimer = null;
	private boolean airplayMode = false;
	private boolean playlistMode = false;
	Handler handler = new Handler();
	/**
	 * True from showPhoto until a load succeeds; the delayed runnable checks it so the progress
	 * bar appears only for loads taking longer than 2.5 s.
	 */
	private boolean loadPending = false;

	/**
	 * Needs outWidth and outHeight from a bounds-only decode first. Example: a 4000x3000 image
	 * into 1280x720 gives halves 2000x1500; 2000 > 1280 and 1500 > 720 so the size becomes 2, then
	 * 1000 is not above 1280 so 2 is returned and the image decodes at 2000x1500. Because both
	 * halves must exceed the target, a power of two above 1 still leaves both decoded sides larger
	 * than the target.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > targetHeight || width > targetWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > targetHeight
					&& (halfWidth / inSampleSize) > targetWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	// command -1 starts at the intent's index, 1, 2 and 4 advance, 3 goes back, 5 jumps to the last item
	private void startPlaylistItem(final int command) {
		// A one-shot connection: it handles a single command and unbinds itself in both branches.
		ServiceConnection playerConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				MediaProxyService.LocalBinder playerService = (MediaProxyService.LocalBinder) iBinder;
				PlaylistController playlistController = playerService.getService().getPlaylistController();
				Playlist playlist = playlistController.getPlaylist();
				int index = -1;
				if (command == -1) {
					int startindex = PhotoPlayerActivity.this.getIntent().getIntExtra(
							"startindex", 0);
					// A missing or zero startindex keeps the controller's current position.
					if (startindex > 0) {
						playlistController.seek(startindex);
					}
					index = playlistController.current();
				} else {
					if (command == 1 || command == 2 || command == 4) {
						index = playlistController.next();
					} else if (command == 3) {
						index = playlistController.previous();
					} else if (command == 5) {
						index = playlistController.last();
					}
				}
				Playlist.PlaylistItem item = null;
				// A null playlist or item shows nothing new; the current photo stays and the
				// service is still unbound.
				if (playlist != null) {
					item = playlist.getItem(index);
				}
				System.out.println("Run playlist item index: " + index);
				String title;
				if (item != null) {
					Uri uri = item.uri;
					title = item.title;
					PhotoPlayerActivity.this.unbindService(this);
					System.out.println("Run playlist item: " + title + " - " + uri.toString());
					showPhoto(uri.toString());	
				} else {
					PhotoPlayerActivity.this.unbindService(this);
				}
			}
			public void onServiceDisconnected(ComponentName componentName) {
			}
		};
		Intent playerIntent = new Intent(this, MediaProxyService.class);
		this.bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		// Restarting here gives each newly chosen item a full 10 s, whether the move came from a
		// key or from the timer itself; the restart runs right after the bind request, not after
		// the photo loads.
		if (slideshowRunning) {
			cancelTimer();
			startTimer();
		}
	}

	void cancelTimer() {
		if (slideshowTimer != null) {
			slideshowTimer.cancel();
		}
	}

	public void showPhoto(String resource) {
		loadPending = true;
		// After 2500 ms the progress bar is shown only if this load, or a later one, is still
		// pending.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadPending) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}, 2500);
		new AsyncTask<String, Boolean, Drawable>() {
			protected Drawable doInBackground(String... resource) {
				float rotate = 0f;
				Drawable erg = null;
				DataSource data = StreamFactory.openLocation(resource[0]);
				// A null DataSource leaves erg null, so onPostExecute finishes the activity.
				if (data != null) {
					try {
						// ExifInterface's InputStream constructor needs API 24, so older devices
						// always show the photo unrotated.
						if (Build.VERSION.SDK_INT >= 24) {
							// Each stage opens a fresh stream from the DataSource because decoding
							// consumes it; try-with-resources closes each one.
							try (InputStream in = data.getInputStream()) {
								ExifInterface exif = new ExifInterface(in);
								int angle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
								// Normal, mirrored and unknown orientations all leave rotate at 0.
								if (angle == ExifInterface.ORIENTATION_ROTATE_180) {
									rotate = 180f;
								} else if (angle == ExifInterface.ORIENTATION_ROTATE_90) {
									rotate = 90f;	
								} else if (angle == ExifInterface.ORIENTATION_ROTATE_270) {
									rotate = 270f;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								rotate = 0f;
							}
						}

						BitmapFactory.Options options = new BitmapFactory.Options();
						// This pass fills outWidth and outHeight without allocating pixels, which
						// calculateInSampleSize needs.
						options.inJustDecodeBounds = true;
						try (InputStream in = data.getInputStream()) {
							BitmapFactory.decodeStream(in, null, options);
						}
						options.inJustDecodeBounds = false;
						options.inSampleSize = calculateInSampleSize(options, 1280, 720);
						Bitmap bitmap;
						try (InputStream in = data.getInputStream()) {
							bitmap = BitmapFactory.decodeStream(in, null, options);
						}
						BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
						if (rotate > 0f) {
							RotateDrawable rd = new RotateDrawable();
							// With the start and end angles equal, the drawn angle is that value
							// whatever the level.
							rd.setFromDegrees(rotate);
							rd.setToDegrees(rotate);
							rd.setPivotXRelative(true);
							rd.setPivotYRelative(true);
							rd.setDrawable(d);
							rd.setLevel(1);
							erg = rd;
						} else {
							erg = d;
						}
					} catch (ProxyException | CacheException | IOException e) {
						e.printStackTrace();
					}
				}

				return erg;
			}

			protected void onPostExecute(Drawable drawable) {
				// Success also clears every pending callback on this handler, including the 2.5 s
				// progress-bar runnable.
				if (drawable != null) {
					imageSwitcher.setImageDrawable(drawable);
					progressBar.setVisibility(View.INVISIBLE);
					loadPending = false;
					handler.removeCallbacksAndMessages(null);
				} else {
					// A failed load closes the whole activity, in playlist mode as well.
					PhotoPlayerActivity.this.finish();
				}
			}
		}.execute(resource);
	}

	void startTimer() {
		// Ticks are ignored; onFinish asks for the next item, and because slideshowRunning is true
		// startPlaylistItem starts a new timer, so the cycle repeats every 10 s.
		slideshowTimer = new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				startPlaylistItem(2);
			}
		}.start();
	}

	void toggleSlideshow() {
		setSlideshow(slideshowRunning == false);
	}

	void setSlideshow(boolean enable) {
		// Does nothing when the state is unchanged, so a repeated PLAY key starts no second timer
		// and shows no second toast.
		if (slideshowRunning != enable) {
			slideshowRunning = enable;
			if (!slideshowRunning) {
				cancelTimer();
				Toast.makeText(PhotoPlayerActivity.this, getString(R.string.slideshow_stop), 
						Toast.LENGTH_SHORT).show();
			} else {
				startTimer();
				Toast.makeText(PhotoPlayerActivity.this, getString(R.string.slideshow_start),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.photoplayer);
		imageSwitcher = (ImageSwitcher) findViewById(R.id.photoPlayerImgSwitcher);
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				ImageView myView = new ImageView(getApplicationContext());
				myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				myView.setLayoutParams(new
						FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
								FrameLayout.LayoutParams.MATCH_PARENT));
				return myView;
			}
		});
		Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
		imageSwitcher.setInAnimation(in);
		imageSwitcher.setOutAnimation(out);

		progressBar = (ProgressBar) findViewById( R.id.photoPlayerProgress );
		Uri uri = this.getIntent().getData();
		// Only the "pls" scheme selects playlist mode, and only that mode reacts to keys; any
		// other URI is shown as a single photo.
		if (uri.getScheme() != null && uri.getScheme().equals("pls")) {
			this.playlistMode = true;
			this.startPlaylistItem(-1);
		} else {
			this.showPhoto(this.getIntent().getData().toString());
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The receiver is created only when the "airplay" extra is true, and onPause and
			// onResume register and unregister it only in that mode.
			if (extras.containsKey("airplay") && extras.getBoolean("airplay")) {
				this.airplayMode = true;
				airplayReceiver = new AirplayReceiver();
				airplayFilter = new IntentFilter();
				airplayFilter.addAction("net.dramezo.airplay.action.AIRPLAY_CONTROL");
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (this.playlistMode) {
			// Next, fast-forward and right send command 2; previous, rewind and left send command
			// 3; other keys go to the default handling.
			if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				startPlaylistItem(2);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				startPlaylistItem(3);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
				toggleSlideshow();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				setSlideshow(true);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
				setSlideshow(false);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	AirplayReceiver airplayReceiver;
	IntentFilter airplayFilter;


	public class AirplayReceiver extends BroadcastReceiver {
		public AirplayReceiver() {}
		public  void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if (action.equals("stop")) {
				PhotoPlayerActivity.this.finish();
				// Called right after finish so the closing transition uses the fade animations.
				PhotoPlayerActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
		}
	}

	public void onPause() {
		super.onPause();
		if (airplayMode) {
			unregisterReceiver(airplayReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (airplayMode) {
			registerReceiver(airplayReceiver, airplayFilter);
		}
	}

	public void onStop() {
		super.onStop();
		// Stopping ends the slideshow, so on return it stays off until a key starts it again.
		cancelTimer();
		slideshowRunning = false;
	}
}
