/*
 * Robolectric tests that open PlayerActivity on each media engine the settings can pick and check
 * the VideoPlayerApi the PlayerFragment ends up holding, together with its tracks, subtitles,
 * chapters, error dialogs and how playback ends. Each test first stores the engine choice with
 * engine(). open() then builds the activity and finds its fragment, and player() reads the
 * fragment's private player field on every call, so each check sees the instance held at that
 * moment. Because the engines prepare asynchronously, every check waits through runUntil with a
 * timeout. MediaHost registration and the proxy are set up before each test and torn down after
 * it, with any live activity destroyed first.
 */
package net.dramezo.videoplayer;

import static net.dramezo.videoplayer.PlayerActivityTest.field;
import static net.dramezo.videoplayer.PlayerActivityTest.key;
import static net.dramezo.videoplayer.PlayerActivityTest.runUntil;
import static net.dramezo.videoplayer.PlayerActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import androidx.leanback.widget.PlaybackControlsRow;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import net.dramezo.vimuhd.StartApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import testing.MediaHost;

/**
 * The player screen on the engines that the settings pick through MediaApiFactory: the native
 * engine on ExoPlayer 2 (media_engine_mode 1) and on ExoPlayer 1 (2), the vendor player (3) and
 * the platform MediaPlayer (use_new_mediaengine off). engines.mkv has two audio tracks, SRT and SSA
 * subtitles, two chapters (Opening at 0, Ending at 2 s) and a sibling engines.srt (a cue at 1-3 s).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayerEnginesTest {
  /**
   * Set together by open() and used by every helper; null until a test opens a clip, which
   * stopPlayer checks before tearing anything down.
   */
  private ActivityController<PlayerActivity> controller;
  private PlayerActivity activity;
  private PlayerFragment fragment;

  @Before
  public void host() {
    // Runs before each test, so every engine finds the host registered, the proxy listening and
    // the MediaPlayer sources probed before the first activity is built.
    MediaHost.register();
    MediaHost.startProxy();
    MediaHost.probeMediaPlayerSources();
  }

  @After
  public void stopPlayer() throws Exception {
    // The activity is destroyed only if one was opened and isn't destroyed already, and this
    // happens before the proxy stops and the host is unregistered.
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    MediaHost.stopProxy();
    MediaHost.unregister();
  }

  /**
   * A null mode turns use_new_mediaengine off and passes null for media_engine_mode, which the
   * class comment maps to the platform MediaPlayer; any other mode turns it on and stores the
   * string, e.g. "3" for the vendor player. commit() writes synchronously, so the activity built
   * next reads the new choice.
   */
  private static void engine(String mode) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("use_new_mediaengine", mode != null).putString("media_engine_mode", mode).commit();
  }

  /**
   * Destroys any earlier activity first, so at most one player is live at a time. It then builds
   * the activity for the clip, gives it surfaces through MediaHost and finds the fragment by its
   * "player_tag" tag.
   */
  private void open(String name) {
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(PlayerActivity.class, view(name)).setup();
    activity = controller.get();
    MediaHost.createSurfaces(activity);
    fragment = (PlayerFragment) activity.getFragmentManager().findFragmentByTag("player_tag");
  }

  /** The transport row of the controls, which shows the player's position and duration. */
  private static PlaybackControlsRow row(PlayerFragment fragment) {
    // Relies on the transport row being item 0 of the fragment's adapter; if the adapter's order
    // changes, this cast fails.
    return (PlaybackControlsRow) fragment.getAdapter().get(0);
  }

  /**
   * Reflection is used because the field is private; a missing or renamed field becomes an
   * AssertionError, so the test fails instead of reading a null.
   */
  private VideoPlayerApi player() {
    try {
      Field f = PlayerFragment.class.getDeclaredField("player");
      f.setAccessible(true);
      return (VideoPlayerApi) f.get(fragment);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The proxy's joined-stream address; MediaHost.player(STREAM) finds the shadow player opened on
   * it, and the error-dialog test makes sources with this address fail.
   */
  private static final String STREAM = "http://127.0.0.1:8087/stream/";

  /** Opens the clip again on the same engine, polls the position as the UI does, waits till it plays. */
  private void reopen(String name) throws Exception {
    // A plain reopen counts as settled once ready() holds, so the new source has been prepared and
    // its duration reached the controls.
    reopen(() -> player().setDataSource(Uri.fromFile(new File(PlayerActivityTest.MEDIA, name)), null), this::ready);
  }

  /** Opens the stream again by how, polls the position as the UI does, waits till it plays and settled. */
  private void reopen(Runnable how, BooleanSupplier settled) throws Exception {
    // The shadow is fetched before the new source is set, so the state checks below watch the
    // player that serves the proxy's stream.
    ShadowMediaPlayer mp = MediaHost.player(STREAM);
    // as a device's player: a call in a state that doesn't allow it fails the player
    mp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    how.run();
    // Reading the position at once, as the UI's polling does, lets a call in a state the emulated
    // player rejects show up as a released player.
    player().getCurrentPosition();
    // The wait also stops as soon as the player is released, so the assertFalse below fails at
    // once instead of waiting out the 30 s.
    assertTrue("reopened", runUntil(() -> player().isReleased()
        || (mp.getState() == ShadowMediaPlayer.State.STARTED && settled.getAsBoolean()), 30000));
    assertFalse(player().isReleased());
  }

  private boolean ready() {
    // Needs both the engine's prepared state and a positive duration on the transport row, so the
    // controls have also taken the media's length.
    return player() != null && player().isPrepared() && row(fragment).getDuration() > 0;
  }

  private List<String> names(boolean audio) {
    VideoPlayerApi p = player();
    int n = audio ? p.getAudioTrackCount() : p.getSubtitleTrackCount();
    // Subtitle names start at index -1, which the engines report as "Disabled", so n subtitle
    // tracks give n + 1 names; e.g. 3 tracks list "Disabled" and three names. Audio names start at
    // 0.
    return java.util.stream.IntStream.range(audio ? 0 : -1, audio ? n : n)
        .mapToObj(i -> audio ? p.getAudioTrackName(i) : p.getSubtitleTrackName(i)).collect(Collectors.toList());
  }

  private void playsToTheEnd() throws Exception {
    // The activity has to finish by itself at the end of the media; the result code it leaves must
    // be 1.
    assertTrue("ends", runUntil(activity::isFinishing, 60000));
    assertEquals(1, shadowOf(activity).getResultCode());
  }

  @Test
  public void nativeEngineOnExoPlayer2() throws Exception {
    engine("1");
    open("engines.mkv");
    // Waits for the second audio track as well, because the track list can still be filling after
    // the duration is known.
    assertTrue("ready", runUntil(() -> ready() && player().getAudioTrackCount() == 2, 60000));
    assertTrue(player() instanceof NativeExoPlayer);
    // 7 s for engines.mkv, with 200 ms allowed either way.
    assertEquals(7000, row(fragment).getDuration(), 200);
    assertEquals("[AAC, stereo (English), AAC, stereo (German)]", names(true).toString());
    // A moves from the first audio track (index 0) to the second (index 1). The index changes at
    // once, while the selected name follows asynchronously.
    key(activity, KeyEvent.KEYCODE_A);
    assertEquals(1, player().getSelectedAudioIndex());
    assertTrue("German audio", runUntil(() -> player().getSelectedAudioName().contains("German"), 15000));
    assertTrue("embedded subtitles", runUntil(() -> player().getSubtitleTrackCount() == 3, 15000));
    // Three embedded and external tracks give four names, with the sibling SRT at index 0 and
    // "Disabled" at -1.
    assertEquals("[Disabled, External subtitles (SRT), SubRip (French), ASS (German)]", names(false).toString());

    // paused at 20 % (1.4 s), the sibling SRT's cue of 1-3 s shows
    key(activity, KeyEvent.KEYCODE_SPACE);
    // The 2 key seeks to 20 % of 7000 ms, i.e. 1400 ms, which lies inside the cue's 1-3 s.
    key(activity, KeyEvent.KEYCODE_2);
    assertTrue("cue", runUntil(() -> StartApp.visibleTexts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Hello one")), 15000));
    // L1 steps to the next chapter, toasts its title and lands on its start at 2000 ms; R1 goes
    // back to the Opening chapter at 0.
    key(activity, KeyEvent.KEYCODE_BUTTON_L1);
    assertEquals("Ending", ShadowToast.getTextOfLatestToast());
    assertTrue("next chapter", runUntil(() -> row(fragment).getCurrentPosition() == 2000, 15000));
    key(activity, KeyEvent.KEYCODE_BUTTON_R1);
    assertTrue("previous chapter", runUntil(() -> row(fragment).getCurrentPosition() == 0, 15000));
    // the session's skip to next, as the controls' skip-next button, goes to the next chapter too
    ((android.media.session.MediaSession.Callback) field(field(fragment, "mediaSessionHelper"), "callback")).onSkipToNext();
    assertTrue("skip to next", runUntil(() -> row(fragment).getCurrentPosition() == 2000, 15000));

    // Takes the last report broadcast with a positive position, so it reflects playback after the
    // seeks. orElseThrow fails the test when no such report was sent.
    Intent report = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .filter(i -> "net.dramezo.airplay.action.AIRPLAY_REPORT".equals(i.getAction()) && i.getIntExtra("pos", 0) > 0)
        .reduce((a, b) -> b).orElseThrow(AssertionError::new);
    assertEquals(7000, report.getIntExtra("dur", 0), 200);
    assertTrue(report.getStringExtra("url").endsWith("engines.mkv"));
  }

  @Test
  public void nativeEnginePlaysH264WithAndWithoutAudioToTheEnd() throws Exception {
    engine("1");
    // Each pass of the loop calls open(), which destroys the finished activity of the pass before.
    for (String name : new String[] {"clip2.mp4", "video.mp4"}) {
      open(name);
      playsToTheEnd();
      // the position kept to the media's time: it ends at the duration, not past it
      Intent result = shadowOf(activity).getResultIntent();
      // The end position has to match the duration within 200 ms.
      assertEquals(name, result.getIntExtra("duration", 0), result.getIntExtra("position", 0), 200);
    }
  }

  @Test
  public void nativeEnginePlaysADvdSetThroughTheProxy() throws Exception {
    engine("1");
    // The IFO is what the player gets; the proxy serves the set's VOB parts behind it.
    open("VIDEO_TS/VTS_01_0.IFO");
    playsToTheEnd();
    // both VOB parts (2 s each), joined by the proxy's /stream/
    assertEquals(4000, shadowOf(activity).getResultIntent().getIntExtra("duration", 0), 200);
  }

  @Test
  public void nativeEngineOnExoPlayer1() throws Exception {
    engine("2");
    open("engines.mkv");
    // The ExoPlayer 1 mode yields a ProxyVideoPlayer, not the NativeExoPlayer of mode 1.
    assertTrue("ready", runUntil(this::ready, 60000));
    assertTrue(player() instanceof ProxyVideoPlayer);
    // the buffered position that the controls show, in ms
    assertTrue("buffered", runUntil(() -> player().getBufferedPosition() > 1000, 15000));
    // Buffering may not run more than 100 ms past the clip's 7000 ms.
    assertTrue(player().getBufferedPosition() <= 7100);
    assertEquals("[AAC, stereo (English), AAC, stereo (German)]", names(true).toString());
    assertTrue("embedded subtitles", runUntil(() -> player().getSubtitleTrackCount() == 3, 15000));
    assertEquals("[Disabled, External subtitles (SRT), SubRip (French), ASS (German)]", names(false).toString());
    playsToTheEnd();
  }

  @Test
  public void exoPlayer1EngineOpensASecondMediaAfresh() throws Exception {
    engine("2");
    open("engines.mkv");
    // Also waits for the sibling SRT to load, so the test can check that it is dropped when the
    // second media is opened.
    assertTrue("ready", runUntil(() -> ready() && player().hasExternalSubtitles(), 60000));
    ProxyVideoPlayer p = (ProxyVideoPlayer) player();
    p.pause();
    // The first media's chapter thread is read before setDataSource, so the thread can still be
    // checked once the second media is opened.
    Thread chapters = (Thread) field(p, "chapterSource");
    p.setDataSource(Uri.fromFile(new File(PlayerActivityTest.MEDIA, "video.mp4")), null);
    // onStarted of the new media shows its title; engines.mkv's SRT and tracks are gone
    assertTrue("new title", runUntil(() -> StartApp.visibleTexts(activity.getWindow().getDecorView()).contains("video.mp4"), 30000));
    assertEquals(0, p.getSubtitleTrackCount());
    // -1 is the "Disabled" position of the subtitle list, so no subtitle track is selected for
    // video.mp4.
    assertEquals(-1, p.getSubtitleIndex());
    assertTrue("old chapter source ends", runUntil(() -> !chapters.isAlive(), 5000));
  }

  @Test
  public void chapterStepsWithoutChaptersGiveMinusOne() {
    Context app = RuntimeEnvironment.getApplication();
    // Both players are built without any source, so neither has chapters to step through.
    for (VideoPlayerApi p : new VideoPlayerApi[] {new NativeExoPlayer(app, false), new ProxyVideoPlayer(app)}) {
      assertEquals(-1, p.previousChapter());
      assertEquals(-1, p.nextChapter());
    }
  }

  @Test
  public void exoPlayer1EngineReleasedWhileBindingUnbinds() {
    Context app = RuntimeEnvironment.getApplication();
    // the binding never connects, as while the service still starts
    shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new android.content.ComponentName(app, net.dramezo.videoproxy.MediaProxyService.class));
    ProxyVideoPlayer p = new ProxyVideoPlayer(app);
    p.setDataSource(Uri.fromFile(new File(PlayerActivityTest.MEDIA, "clip.mp4")), null);
    p.release();
    // Releasing before the binding connects has to unbind exactly once.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void vendorPlayer() throws Exception {
    engine("3");
    open("engines.mkv");
    // no MKV session before the player is prepared: no chapter to go to
    assertEquals(-1, player().nextChapter());
    assertEquals(-1, player().previousChapter());
    assertTrue("ready", runUntil(this::ready, 60000));
    // Mode 3 yields a ProxyMediaPlayer; its audio names read "2 Ch" where the ExoPlayer engines
    // say "stereo".
    assertTrue(player() instanceof ProxyMediaPlayer);
    assertEquals("[AAC, 2 Ch (English), AAC, 2 Ch (German)]", names(true).toString());
    // The first MKV session is kept, so after the reopen the test can check that this object was
    // stopped.
    Object session = field(player(), "mkvSource");
    reopen("engines.mkv");
    assertEquals("[AAC, 2 Ch (English), AAC, 2 Ch (German)]", names(true).toString());
    assertTrue("first session closed", (boolean) field(session, "stopped"));
    // the sibling SRT is loaded and is the subtitle track shown
    assertTrue("sibling SRT", runUntil(() -> player().hasExternalSubtitles(), 30000));
    // Index 0 is the sibling SRT, the same position it takes in the other engines' subtitle lists.
    assertEquals(0, player().getSubtitleIndex());
    playsToTheEnd();
  }

  @Test
  public void platformPlayerWithAlternativeAudio() throws Exception {
    engine(null);
    open("long.mp4");
    assertTrue("ready", runUntil(this::ready, 60000));
    // With use_new_mediaengine off, the fragment holds a ProxyMediaPlayer2.
    assertTrue(player() instanceof ProxyMediaPlayer2);
    // an MP4: no MKV session, no chapters
    assertEquals(-1, player().nextChapter());
    assertEquals(-1, player().previousChapter());
    // E opens long.m4a as alternative audio, which the player takes through the proxy's /file/
    // address.
    key(activity, KeyEvent.KEYCODE_E);
    String m4a = "file://" + new java.io.File(PlayerActivityTest.MEDIA, "long.m4a").getPath();
    ShadowMediaPlayer alt = null;
    // Idles the main looper in 10 ms steps, up to 500 times (about 5 s), until a shadow player
    // exists for the proxy URL of the encoded .m4a path.
    for (int i = 0; i < 500 && alt == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
      alt = MediaHost.player("http://127.0.0.1:8087/file/?fileurl=" + URLEncoder.encode(m4a));
    }
    assertTrue(player().isExternalAudioActive());
    // the host probed the .m4a through the proxy: its 5 s, not the video's 310 s
    assertEquals(5000, alt.getMediaInfo().duration, 100);
    // R lowers the alternative soundtrack's offset by 200 ms, from 0 to -200. Two presses of T
    // then raise it by 200 each, to +200.
    key(activity, KeyEvent.KEYCODE_R);
    assertEquals("Alt soundtrack offset set to -200 msec.", ShadowToast.getTextOfLatestToast());
    key(activity, KeyEvent.KEYCODE_T);
    key(activity, KeyEvent.KEYCODE_T);
    assertEquals("Alt soundtrack offset set to +200 msec.", ShadowToast.getTextOfLatestToast());

    // E again turns it off: the video alone is opened again
    reopen(() -> key(activity, KeyEvent.KEYCODE_E), () -> !(boolean) field(player(), "altLoading"));
    assertFalse(player().isExternalAudioActive());
  }

  @Test
  public void platformPlayerOpeningASecondSourceEndsTheFirstMkvSession() throws Exception {
    engine(null);
    open("engines.mkv");
    // Waits for the MKV session too, since it may be opened after the player is prepared.
    assertTrue("ready", runUntil(() -> ready() && field(player(), "mkvSession") != null, 60000));
    Object session = field(player(), "mkvSession");
    reopen("engines.mkv");
    assertTrue("first session closed", (boolean) field(session, "stopped"));
  }

  @Test
  public void aSourceTheMediaPlayersCantTakeEndsInTheErrorDialog() throws Exception {
    // Every shadow MediaPlayer given the proxy's stream address throws on setDataSource. The loop
    // covers only mode 3 and the platform player, the engines this test expects to use
    // MediaPlayer.
    ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
    for (String mode : new String[] {"3", null}) {
      engine(mode);
      open("engines.mkv");
      assertTrue("dialog " + mode, runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
          && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
      // Clears the recorded dialog, so the next pass waits for a new one instead of seeing the
      // last one.
      ShadowAlertDialog.reset();
    }
  }

  @Test
  public void aUrlNoEngineOpensEndsInTheErrorDialog() throws Exception {
    // The expected end of each engine's dialog message; null means the message isn't checked, only
    // that the dialog appears.
    String[][] engines = {{"1", "Engine v.2 failed to open content"}, {"2", "Engine failed to open media"},
        {"3", null}, {null, null}};
    for (String[] e : engines) {
      engine(e[0]);
      open("missing.mkv");
      assertTrue("dialog " + e[0], runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
          && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60000));
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      String message = shadowOf(dialog).getMessage().toString();
      // The engine's own text has to follow a blank line at the end of the message.
      if (e[1] != null) assertTrue(message, message.endsWith("\n\n" + e[1]));
      // Confirming the dialog has to finish the activity with result code 4.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      assertTrue(runUntil(activity::isFinishing, 15000));
      assertEquals(4, shadowOf(activity).getResultCode());
      ShadowAlertDialog.reset();
    }
  }
}
