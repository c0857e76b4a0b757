/*
 * Tests the photo viewer activity opened with ACTION_VIEW, first on one sideways JPEG and then on
 * a playlist held by MediaProxyService. The first test checks the decoded size, that the
 * RotateDrawable draws the picture upright, and that a control broadcast closes the viewer. The
 * second binds the activity to a service built by Robolectric and walks the three sample pictures
 * with D-pad keys and the PLAY slideshow. Both read the current picture through shown and reuse
 * the colour helpers of ImagePlayerActivityTest.
 */
package net.dramezo.videoplayer;

import static net.dramezo.videoplayer.ImagePlayerActivityTest.PICTURES;
import static net.dramezo.videoplayer.ImagePlayerActivityTest.colour;
import static net.dramezo.videoplayer.ImagePlayerActivityTest.strongest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import java.io.File;
import java.time.Duration;
import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import playlist.Playlist;
import testing.Listings;

/** The photo viewer, opened with ACTION_VIEW as the app and other programs open it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerActivityTest {
  /** 3000x2000 stored sideways, blue left and green right, EXIF orientation 90 degrees. */
  static final File PHOTO = new File(System.getProperty("test.media"), "photo.jpg");

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every test must call start, because tearDown uses this without a null check.
   */
  private ActivityController<PhotoPlayerActivity> controller;
  /**
   * Only the playlist test creates the service; tearDown stops its cache and destroys it when it
   * is set.
   */
  private ServiceController<MediaProxyService> service;

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    if (service != null) {
      service.get().stopCache();
      service.destroy();
    }
  }

  @Test
  public void showsAJpegUprightAndDownsampledAndClosesOnAirplayStop() throws Exception {
    // setPackage limits resolution to this app, so the query below proves that an image/jpeg view
    // resolves to PhotoPlayerActivity first.
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(PHOTO), "image/jpeg")
        .setPackage(app.getPackageName()).putExtra("airplay", true);
    assertEquals(PhotoPlayerActivity.class.getName(),
        app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
    PhotoPlayerActivity activity = start(intent);
    // Decoding runs in the background, so the test polls until a drawable is shown.
    Listings.await(() -> shown(activity) != null);

    RotateDrawable rotated = (RotateDrawable) shown(activity);
    Bitmap decoded = ((BitmapDrawable) rotated.getDrawable()).getBitmap();
    // The 3000x2000 photo comes back at 1500x1000, which means it is downsampled by 2. The bitmap
    // keeps its stored sideways shape, and the turn is left to the drawable.
    assertEquals(1500, decoded.getWidth());
    assertEquals(1000, decoded.getHeight());
    // The pixels are checked after drawing the RotateDrawable into a canvas, so they reflect the
    // 90 degree turn that the raw bitmap lacks.
    Bitmap drawn = Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888);
    rotated.setBounds(0, 0, 1500, 1000);
    rotated.draw(new Canvas(drawn));
    // Upright, the blue half is on top and the green half below.
    assertEquals(Color.BLUE, strongest(drawn.getPixel(700, 300)));
    assertEquals(Color.GREEN, strongest(drawn.getPixel(700, 700)));

    app.sendBroadcast(new Intent("net.dramezo.airplay.action.AIRPLAY_CONTROL").putExtra("action", "stop"));
    // The looper is idled so the control receiver runs and finishes the viewer before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void walksTheServicePlaylistByKeysAndSlideshow() throws Exception {
    // Started as the app starts it, which makes its playlist controller.
    service = Robolectric.buildService(MediaProxyService.class).create().startCommand(0, 1);
    // The playlist holds the three samples in order, so index 1 is 2.jpg, green.
    Playlist playlist = new Playlist("pictures", PICTURES.getPath(), null);
    for (String name : new String[] {"1.jpg", "2.jpg", "3.jpg"}) {
      playlist.addItem(name, name, Uri.fromFile(new File(PICTURES, name)), "image/jpeg", null, null, null, null);
    }
    // The playlist is installed on the service's controller before any binding, so it is already
    // there when the activity connects.
    service.get().getPlaylistController().setPlaylist(playlist);
    // This makes bindService for MediaProxyService hand back the live service's binder;
    // Robolectric binds no service without it.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaProxyService.class),
        new ComponentName(app, MediaProxyService.class), service.get().onBind(null));

    PhotoPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("pls://"))
        .setClass(app, PhotoPlayerActivity.class).putExtra("startindex", 1));
    awaitShown(activity, Color.GREEN);
    // Right steps to 3.jpg (blue), and left steps back to 2.jpg (green).
    press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
    awaitShown(activity, Color.BLUE);
    press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
    awaitShown(activity, Color.GREEN);

    // This first PLAY starts a slideshow. The lifecycle round below leaves and returns, and after
    // it a second PLAY must start the slideshow again.
    press(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
    // Left and come back to, the viewer starts its slideshow again on PLAY.
    controller.pause().stop().restart().start().resume();
    press(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
    // Nine seconds of looper time leave green showing, and one more second moves to blue. This
    // bounds the slideshow step to between nine and ten seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    assertEquals(Color.GREEN, colour(shown(activity)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    awaitShown(activity, Color.BLUE);
  }

  private PhotoPlayerActivity start(Intent intent) {
    controller = Robolectric.buildActivity(PhotoPlayerActivity.class, intent).setup();
    return controller.get();
  }

  /**
   * The picture last handed to the ImageSwitcher. Robolectric's ShadowViewAnimator keeps the shown
   * child apart from the field that ViewSwitcher.getNextView reads, so there every picture goes
   * into the view that getNextView returns.
   */
  private static Drawable shown(PhotoPlayerActivity activity) {
    ImageSwitcher switcher = activity.findViewById(R.id.photoPlayerImgSwitcher);
    // The drawable is null until the first picture is set.
    return ((ImageView) switcher.getNextView()).getDrawable();
  }

  private static void awaitShown(PhotoPlayerActivity activity, int colour) throws InterruptedException {
    // The null check comes first because colour casts the drawable and reads its bitmap.
    Listings.await(() -> shown(activity) != null && colour(shown(activity)) == colour);
  }

  private static void press(PhotoPlayerActivity activity, int key) {
    // Both down and up are dispatched, as a real key press delivers them.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
  }
}
