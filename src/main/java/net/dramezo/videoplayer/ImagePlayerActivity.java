/*
 * Shows a full-screen image fetched over HTTP from a server on the local device, loading the
 * current image on create or on a new intent, and the next image on a timer while a slideshow
 * runs. Control broadcasts arrive through a receiver registered in onResume and unregistered in
 * onPause. The receiver and a background thread share slideshowActive and slideshowDuration, and
 * clearing the flag ends the thread's loop within about a second. Each fetch runs on an AsyncTask
 * and updates the view only when the decode succeeded.
 */
package net.dramezo.videoplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.dramezo.vimuhd.R;

public class ImagePlayerActivity extends Activity {

	private ImageView imageView;
	private SlideshowReceiver receiver;
	private IntentFilter filter;
	private Boolean flag = false;
	/**
	 * Written on the main thread by the receiver and lifecycle methods, and read by
	 * SlideshowThread's loop; clearing it is the only way that loop ends.
	 */
	boolean slideshowActive = false;
	/**
	 * Seconds between images, replaced by the "duration" extra each time slideshowPlay arrives
	 * (default 10).
	 */
	int slideshowDuration = 10;
	/**
	 * A Thread can be started only once, so the receiver creates a fresh instance for each new
	 * slideshow.
	 */
	SlideshowThread slideshowThread = new SlideshowThread();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.imageplayer);

		//ImageView
		imageView = (ImageView) findViewById(R.id.imagePlayerImg);

		// A "stop" extra closes the activity at once, before any image loads or the receiver is
		// created.
		if (this.getIntent().getBooleanExtra("stop", false))
		{
			this.finish();
		} else {
			loadCurrentImage();
			receiver = new SlideshowReceiver();
			filter = new IntentFilter();
			filter.addAction("net.dramezo.airplay.action.AIRPLAY_CONTROL");
		}
	}

	public void onNewIntent(Intent intent) {
		if (intent.getBooleanExtra("stop", false))
		{
			this.finish();
		} else {
			loadCurrentImage();
		}
	}

	public void loadCurrentImage() {
		fetchImage(false);
	}

	/**
	 * true requests /getnextimage, false /getimage; the network read and decode run in
	 * doInBackground because network access is not allowed on the main thread.
	 */
	public void fetchImage(boolean next) {
		new AsyncTask<String, String, Bitmap>() {
			protected Bitmap doInBackground(String... input) {
				InputStream in;
				Bitmap bitmap=null;
				try {
					URL url;
					if (next) {
						url = new URL("http://127.0.0.1:28097/getnextimage");
					} else {
						url = new URL("http://127.0.0.1:28097/getimage");
					}
					URLConnection urlConnection = url.openConnection();

					in = urlConnection.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					
				}
				// An IO failure or a response that BitmapFactory cannot decode gives null here.
				return bitmap;
			}

			protected void onPostExecute(Bitmap bitmap) {
				// On null the previous image stays on screen.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute("");
	}

	private class SlideshowThread extends Thread {
		private int remainingSeconds = 0;
		@Override
		public void run() {
			Log.d("ImagePlayer", "Slideshow thread run");
			while (slideshowActive) {
				// Example with duration 10: the first pass fetches at once and sets 10, then after
				// ten one-second sleeps the counter is back to 0 and the next image is fetched, so
				// images change about every 10 s.
				if (remainingSeconds == 0) {
					remainingSeconds = slideshowDuration;
					// The fetch is posted to the main thread, where its AsyncTask is started and
					// its result shown.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fetchImage(true);
						}
					});
				}
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException ex) {

				}
				remainingSeconds--;
			}
		}
	};

	public class SlideshowReceiver extends android.content.BroadcastReceiver  {
		public SlideshowReceiver() {}
		public  void onReceive(Context context, Intent intent) {
			String action = intent.getExtras().getString("action");
			if (action.equals("stop")) {
				slideshowActive = false;
				ImagePlayerActivity.this.finish();
			} else if (action.equals("slideshowPlay"))
			{
				slideshowDuration = intent.getIntExtra("duration", 10);

				slideshowActive = true;

				// A running thread is left alone, so only the flag and duration change; a new
				// duration takes effect at the thread's next counter reset.
				if (!slideshowThread.isAlive())
				{
					try {
						slideshowThread = new SlideshowThread();
						slideshowThread.start();
					} catch (Exception th)
					{

					}
				}

			} else if (action.equals("slideshowStop"))
			{
				slideshowActive = false;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		slideshowActive = false;

		// Paired with registerReceiver in onResume, so control broadcasts are handled only while
		// the activity is in the foreground.
		unregisterReceiver(receiver);
		//remove receiver and stop slideshow
	}

	@Override
	public void onResume() {
		super.onResume();

		registerReceiver(receiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		slideshowActive = false;
	}
}
