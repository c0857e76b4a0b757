/*
 * Drives the picture viewer activity under Robolectric against a real PictureEndpoint that serves
 * the three sample pictures, and checks what its ImageView shows. Every test builds the activity
 * through start, which keeps the controller so tearDown can pause, stop and destroy it. Control
 * broadcasts go through control, which sets the shared control action and then idles the main
 * looper so the receiver has run before the next assertion. Pictures are told apart by colour:
 * colour samples the centre pixel and strongest maps that pixel to RED, GREEN or BLUE.
 */
package net.dramezo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import airplay.PictureEndpoint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import java.io.File;
import java.net.BindException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.dramezo.vimuhd.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testing.Listings;

/** The AirPlay photo viewer, started by its class as the AirPlay receiver starts it. */
@RunWith(RobolectricTestRunner.class)
public class ImagePlayerActivityTest {
  /** 1.jpg red, 2.jpg green, 3.jpg blue (src/test/media/make-samples.sh). */
  static final File PICTURES = new File(System.getProperty("test.media"), "pictures");

  /**
   * Set only by the first test; in the second it stays null, so the activity's fetch has nothing
   * to connect to, and tearDown stops it only when set.
   */
  private PictureEndpoint endpoint;
  private ActivityController<ImagePlayerActivity> controller;

  @After
  public void tearDown() throws Exception {
    // The activity is ended before the endpoint; either may be null when a test failed before
    // creating it.
    if (controller != null) controller.pause().stop().destroy();
    if (endpoint != null) endpoint.stop();
  }

  @Test
  public void showsTheReceiversPicturesBySlideshowAndStopsOnBroadcast() throws Exception {
    endpoint = startEndpoint();
    ImagePlayerActivity activity = start();
    ImageView view = activity.findViewById(R.id.imagePlayerImg);
    // The picture arrives off the main thread, so the test polls until the first one, 1.jpg (red),
    // is set.
    Listings.await(() -> view.getDrawable() != null);
    assertEquals(Color.RED, colour(view.getDrawable()));

    // The slideshow must move from 1.jpg to 2.jpg, which is green.
    control(new Intent().putExtra("action", "slideshowPlay").putExtra("duration", 30));
    Listings.await(() -> colour(view.getDrawable()) == Color.GREEN);
    // A slideshow stopped and played again runs once more.
    control(new Intent().putExtra("action", "slideshowStop"));
    // The test waits for the slideshow thread to die, so the stop has taken effect before the
    // second play starts a new run.
    Listings.await(() -> !((Thread) activity.slideshowThread).isAlive());
    control(new Intent().putExtra("action", "slideshowPlay").putExtra("duration", 30));
    // The second run continues from green to 3.jpg, blue.
    Listings.await(() -> colour(view.getDrawable()) == Color.BLUE);

    control(new Intent().putExtra("action", "stop"));
    // control has already idled the looper, so the stop action has finished the activity by the
    // time this is checked.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutTheEndpointStaysOpenWithoutPictureUntilAStopIntent() throws Exception {
    ImagePlayerActivity activity = start();
    // The serial executor runs this after the fetch of the current picture has failed.
    CountDownLatch fetched = new CountDownLatch(1);
    // This task is queued behind the fetch on the same serial executor, so its countdown proves
    // that the fetch has ended.
    AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
    assertTrue(fetched.await(20, TimeUnit.SECONDS));
    // This runs whatever the failed fetch posted back to the main thread before the ImageView is
    // inspected.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(((ImageView) activity.findViewById(R.id.imagePlayerImg)).getDrawable());
    assertFalse(activity.isFinishing());

    // A boolean stop extra delivered through newIntent also finishes the activity, without any
    // broadcast.
    controller.newIntent(new Intent().putExtra("stop", true));
    assertTrue(activity.isFinishing());
  }

  private ImagePlayerActivity start() {
    // The activity is named by its class, with no action or data.
    Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ImagePlayerActivity.class.getName());
    controller = Robolectric.buildActivity(ImagePlayerActivity.class, intent).setup();
    return controller.get();
  }

  private static void control(Intent intent) {
    RuntimeEnvironment.getApplication().sendBroadcast(intent.setAction("net.dramezo.airplay.action.AIRPLAY_CONTROL"));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits while another program still holds the port. */
  private static PictureEndpoint startEndpoint() throws Exception {
    for (int i = 0; ; i++) {
      try {
        // A BindException means the port is still taken. With 300 retries 100 ms apart, the wait
        // lasts about 30 s before the exception is rethrown.
        return new PictureEndpoint(PICTURES, PictureEndpoint.PORT);
      } catch (BindException e) {
        if (i == 300) throw e;
        Thread.sleep(100);
      }
    }
  }

  /** Color.RED, GREEN or BLUE: the strongest channel in the middle of the picture. */
  static int colour(Drawable d) {
    Bitmap b = ((BitmapDrawable) d).getBitmap();
    // Only the centre pixel is read, so each sample needs its colour there.
    return strongest(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
  }

  static int strongest(int pixel) {
    int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
    // Red wins only when it is strictly greater than both other channels, and ties otherwise fall
    // to the later colour. For example, pixel (200, 200, 10) fails r > g but passes g > b, giving
    // GREEN; equal green and blue give BLUE.
    return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
  }
}
