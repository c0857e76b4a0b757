/*
 * Tests PlaylistManagerActivity, which takes an m3u or a file-list intent, starts PlayerActivity
 * for result on one item at a time, toasts the item's title with its place in the list, and uses
 * each result to pick the next item. No real player runs: playThrough and started() poll the
 * driver for the activity it started, and the test hands results back to it through the shadow.
 * The proxy service is started before each test and stopped after it, because the driver binds
 * that service. One test binds an instance that was never started and checks that the driver ends
 * and unbinds.
 */
package net.dramezo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import net.dramezo.videoproxy.MediaProxyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import testing.MediaHost;

/** The playlist driver: each item plays in PlayerActivity, the player's result picks the next. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaylistManagerActivityTest {

  /**
   * Uses the same media folder as PlayerActivityTest, which holds clips.m3u, clip.mp4 and
   * clip2.mp4.
   */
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
    // The same two-item list, titled "First clip" and "Second clip" with clip.mp4 and clip2.mp4,
    // is expected from every intent passed in.
    ActivityController<PlaylistManagerActivity> c = Robolectric.buildActivity(PlaylistManagerActivity.class, intent).setup();
    ShadowActivity driver = shadowOf(c.get());
    String[] titles = {"First clip", "Second clip"};
    String[] files = {"clip.mp4", "clip2.mp4"};
    for (int i = 0; i < 2; i++) {
      ShadowActivity.IntentForResult started = null;
      // Polls about 10 s in 20 ms steps. runUntil with a condition that is never true just runs
      // the looper for the given time.
      for (int n = 0; n < 500 && started == null; n++) {
        PlayerActivityTest.runUntil(() -> false, 20);
        started = driver.getNextStartedActivityForResult();
      }
      assertNotNull("item " + (i + 1) + " started", started);
      assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
      assertTrue(started.intent.getData().toString(), started.intent.getData().toString().endsWith(files[i]));
      // The toast shows the title with the item's place, e.g. "First clip\n(1/2)".
      assertEquals(titles[i] + "\n(" + (i + 1) + "/2)", ShadowToast.getTextOfLatestToast());
      // The first item returns code 2 and the second returns 1. The list has to end after the
      // second, and the driver must finish with result code 1.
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
    // PlayerActivity hands the m3u to the driver and finishes, so the redirect intent is passed to
    // playThrough unchanged.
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

  @Test
  public void fileListIntentWithNoDataPlaysItsItemsInTurn() throws Exception {
    // Type only, with no data URI; the list still has to come from the extras.
    playThrough(new Intent(Intent.ACTION_VIEW).setType("application/vnd.dramezo.filelist")
        .putStringArrayListExtra("asusfilelist", new ArrayList<>(Arrays.asList(
            Uri.fromFile(new File(MEDIA, "clip.mp4")).toString(), Uri.fromFile(new File(MEDIA, "clip2.mp4")).toString())))
        .putStringArrayListExtra("asusnamelist", new ArrayList<>(Arrays.asList("First clip", "Second clip"))));
  }

  /** The player the driver starts next, waited for. */
  static ShadowActivity.IntentForResult started(ActivityController<PlaylistManagerActivity> c) throws Exception {
    ShadowActivity.IntentForResult started = null;
    // Returns null after about 10 s with nothing started, which the failure test uses to show no
    // item was played.
    for (int n = 0; n < 500 && started == null; n++) {
      PlayerActivityTest.runUntil(() -> false, 20);
      started = shadowOf(c.get()).getNextStartedActivityForResult();
    }
    return started;
  }

  @Test
  public void aPlaylistThatFailsOrAnEmptyFileListEndsWithNoItemAndNoOk() throws Exception {
    // A missing m3u and an empty file list both have to end the driver without starting a player
    // and without setting an OK result.
    for (Intent failing : new Intent[] {new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(MEDIA, "missing.m3u"))),
        new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(MEDIA, "clip.mp4")), "application/vnd.dramezo.filelist")
            .putStringArrayListExtra("asusfilelist", new ArrayList<>())}) {
      ActivityController<PlaylistManagerActivity> c = Robolectric.buildActivity(PlaylistManagerActivity.class, failing).setup();
      assertTrue("ends", PlayerActivityTest.runUntil(c.get()::isFinishing, 5000));
      assertEquals("no item", null, started(c));
      assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }
  }

  @Test
  public void aServiceWithNoPlaylistControllerEndsTheDriverAndUnbinds() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The bound binder comes from a service built but never started, so the driver gets no
    // playlist controller and has to finish and unbind its one connection.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaProxyService.class),
        Robolectric.buildService(MediaProxyService.class).get().onBind(null)); // never started
    ActivityController<PlaylistManagerActivity> c = Robolectric.buildActivity(PlaylistManagerActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("pls://"))).setup();
    assertTrue("ends", PlayerActivityTest.runUntil(c.get()::isFinishing, 5000));
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
  }

  @Test
  public void aRecreatedDriverStartsTheNextItemFromItsStart() throws Exception {
    // The startfrom of 5000 ms has to reach the first item only.
    ActivityController<PlaylistManagerActivity> c = Robolectric.buildActivity(PlaylistManagerActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(MEDIA, "clips.m3u"))).putExtra("startfrom", 5000)).setup();
    ShadowActivity.IntentForResult first = started(c);
    assertEquals(5000, first.intent.getIntExtra("startfrom", -1));
    // Recreating the driver before the result arrives must not carry startfrom over, so the next
    // item starts at its beginning (getIntExtra returns the default -1).
    c.recreate();
    shadowOf(c.get()).receiveResult(first.intent, 2, new Intent());
    assertEquals(-1, started(c).intent.getIntExtra("startfrom", -1));
  }
}
