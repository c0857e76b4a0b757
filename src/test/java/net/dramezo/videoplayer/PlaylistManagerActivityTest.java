package net.dramezo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import testing.MediaHost;

/** The playlist driver: each item plays in PlayerActivity, the player's result picks the next. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaylistManagerActivityTest {

  static final File MEDIA = PlayerActivityTest.MEDIA;

  /** The service as the app starts it. */
  @Before
  public void service() {
    MediaHost.startProxy();
  }

  @After
  public void stopService() throws Exception {
    MediaHost.stopProxy();
  }

  /** Plays the list through the player's results: 2 (end of an item) then 1; returns the driver. */
  static ActivityController<PlaylistManagerActivity> playThrough(Intent intent) throws Exception {
    ActivityController<PlaylistManagerActivity> c = Robolectric.buildActivity(PlaylistManagerActivity.class, intent).setup();
    ShadowActivity driver = shadowOf(c.get());
    String[] titles = {"First clip", "Second clip"};
    String[] files = {"clip.mp4", "clip2.mp4"};
    for (int i = 0; i < 2; i++) {
      ShadowActivity.IntentForResult started = null;
      for (int n = 0; n < 500 && started == null; n++) {
        PlayerActivityTest.runUntil(() -> false, 20);
        started = driver.getNextStartedActivityForResult();
      }
      assertNotNull("item " + (i + 1) + " started", started);
      assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
      assertTrue(started.intent.getData().toString(), started.intent.getData().toString().endsWith(files[i]));
      assertEquals(titles[i] + "\n(" + (i + 1) + "/2)", ShadowToast.getTextOfLatestToast());
      driver.receiveResult(started.intent, i == 0 ? 2 : 1, new Intent().putExtra("position", 7));
      PlayerActivityTest.runUntil(() -> false, 100);
    }
    assertTrue("ends", PlayerActivityTest.runUntil(c.get()::isFinishing, 5000));
    assertEquals(1, driver.getResultCode());
    return c;
  }

  @Test
  public void m3uGoesToTheDriverWhichPlaysItsItemsInTurn() throws Exception {
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(MEDIA, "clips.m3u")));
    ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, open).setup();
    Intent redirect = shadowOf(player.get()).getNextStartedActivity();
    assertEquals(PlaylistManagerActivity.class.getName(), redirect.getComponent().getClassName());
    assertTrue(player.get().isFinishing());
    playThrough(redirect);
  }

  @Test
  public void fileListIntentPlaysItsItemsInTurn() throws Exception {
    Intent list = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.fromFile(new File(MEDIA, "clip.mp4")), "application/vnd.dramezo.filelist")
        .putStringArrayListExtra("asusfilelist", new ArrayList<>(Arrays.asList(
            Uri.fromFile(new File(MEDIA, "clip.mp4")).toString(), Uri.fromFile(new File(MEDIA, "clip2.mp4")).toString())))
        .putStringArrayListExtra("asusnamelist", new ArrayList<>(Arrays.asList("First clip", "Second clip")));
    playThrough(list);
  }
}
