package net.dramezo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import androidx.leanback.widget.PlaybackControlsRow;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import testing.MediaHost;

/** The player screen as an ACTION_VIEW intent opens it, playing the build's sample media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayerActivityTest {

  static final File MEDIA = new File(System.getProperty("test.media", "target/media"));

  @Before
  public void decoders() {
    MediaHost.register();
    // the stock ExoPlayer 2 engine (ExoVideoPlayer)
    android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
        .edit().putBoolean("use_exo2_adaptive", true).commit();
  }

  @org.junit.After
  public void noDecoders() {
    MediaHost.unregister();
  }

  static Intent view(String name) {
    return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(MEDIA, name)));
  }

  /** Runs the main looper (and so the player's clock) until the condition holds or time is up. */
  static boolean runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + maxMillis;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(2);
    }
    return true;
  }

  static void key(Activity activity, int code) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** The transport row of the controls, which shows the player's position and duration. */
  static PlaybackControlsRow row(PlayerFragment fragment) {
    return (PlaybackControlsRow) fragment.getAdapter().get(0);
  }

  @Test
  public void playsAndBackReturnsPositionAndDuration() throws Exception {
    ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, view("clip.mp4")).setup();
    PlayerActivity activity = c.get();
    MediaHost.createSurfaces(activity);
    PlayerFragment fragment = (PlayerFragment) activity.getFragmentManager().findFragmentByTag("player_tag");
    assertTrue("plays", runUntil(() -> row(fragment).getCurrentPosition() > 500, 15000));
    assertTrue("duration " + row(fragment).getDuration(), Math.abs(row(fragment).getDuration() - 3000) < 200);
    key(activity, KeyEvent.KEYCODE_BACK);
    assertTrue("finishes", runUntil(activity::isFinishing, 5000));
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals(0, shadowOf(activity).getResultCode());
    long duration = result.getLongExtra("duration", result.getIntExtra("duration", -1));
    long position = result.getLongExtra("position", result.getIntExtra("position", -1));
    assertTrue("duration " + duration, Math.abs(duration - 3000) < 200);
    assertTrue("position " + position, position > 300 && position < 3000);
  }
}
