/*
 * Runs the video player activity end to end under Robolectric in a landscape television
 * configuration, playing sample media from the test.media directory through the stock ExoPlayer 2
 * engine that host selects. Tests open the player with open and drive it with key events, clicks
 * on shown texts, media session callbacks and joystick motion. They read its state from the
 * controls adapter or, through field, from private fields of the fragment and its player. runUntil
 * advances the main looper, which is what moves playback on, so every wait goes through it. close
 * sends Back before destroying, so the result intent and watched percent are produced as in normal
 * use.
 */
package net.dramezo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import diagnostics.DatabaseHelper;
import hashing.PathHasher;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import net.dramezo.vimuhd.ResumePlayProxyActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testing.MediaHost;

/** The player screen as an ACTION_VIEW intent opens it, playing the build's sample media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayerActivityTest {

  /**
   * The path falls back to target/media when the test.media property is unset.
   */
  static final File MEDIA = new File(System.getProperty("test.media", "target/media"));

  ActivityController<PlayerActivity> controller;
  /**
   * This stays null until open runs, so close skips tests that never opened the player.
   */
  PlayerActivity activity;
  PlayerFragment fragment;

  @Before
  public void host() {
    // MediaHost is registered before any activity is built, and close unregisters it.
    MediaHost.register();
    // the stock ExoPlayer 2 engine (ExoVideoPlayer)
    android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
        .edit().putBoolean("use_exo2_adaptive", true).commit();
  }

  /** Ends the player as Back does, while its playback thread still runs, then destroys it. */
  @After
  public void close() {
    if (activity != null) close(controller);
    MediaHost.unregister();
  }

  static void close(ActivityController<PlayerActivity> c) {
    // Back is sent only to a player that is not already finishing, and destroy is skipped once
    // destroyed. This lets a test close one player and open another, and lets the after hook close
    // it again harmlessly.
    if (!c.get().isFinishing()) key(c.get(), KeyEvent.KEYCODE_BACK);
    if (!c.get().isDestroyed()) c.pause().stop().destroy();
  }

  static Intent view(String name) {
    return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(MEDIA, name)));
  }

  /** Starts the player with the intent, as the system does, and gives it its surfaces. */
  void open(Intent intent) {
    // setup runs the activity through create, start and resume; the fragment is then found by its
    // tag.
    controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    activity = controller.get();
    fragment = (PlayerFragment) activity.getFragmentManager().findFragmentByTag("player_tag");
    MediaHost.createSurfaces(activity);
  }

  /** Runs the main looper (and so the player's clock) until the condition holds or time is up. */
  public static boolean runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
    // Each pass advances the looper by 20 ms of virtual time but sleeps only 2 ms of real time.
    // The player's clock can therefore run up to about ten times faster than the wall clock that
    // bounds the wait.
    long end = System.currentTimeMillis() + maxMillis;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      // The short real sleep leaves time for background threads to progress between looper steps.
      Thread.sleep(2);
    }
    return true;
  }

  static void key(Activity activity, int code) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** The transport row of the controls, which shows the player's position and duration. */
  PlaybackControlsRow row() {
    // Index 0 of the controls adapter is taken to be the transport row; callers check the adapter
    // size first when it may still be empty.
    return (PlaybackControlsRow) fragment.getAdapter().get(0);
  }

  long position() {
    return row().getCurrentPosition();
  }

  /** Waits until the player plays past the given position. */
  void playingPast(long ms) throws InterruptedException {
    // The message reports -1 while the adapter has no rows, so position is never read from an
    // empty adapter.
    assertTrue("plays past " + ms + ", at " + (fragment.getAdapter().size() > 0 ? position() : -1),
        runUntil(() -> fragment.getAdapter().size() > 0 && position() > ms, 20000));
  }

  /** The option row under the given header (Audio, Subtitles, Speed), or null. */
  ObjectAdapter optionRow(String header) {
    for (int i = 0; i < fragment.getAdapter().size(); i++) {
      Object r = fragment.getAdapter().get(i);
      // The header name must match exactly, and the first matching row wins.
      if (r instanceof ListRow && ((ListRow) r).getHeaderItem().getName().equals(header)) {
        return ((ListRow) r).getAdapter();
      }
    }
    return null;
  }

  /**
   * This is the same search as optionRow, but it returns the index for setSelectedPosition, or -1
   * when no row matches.
   */
  int rowIndex(String header) {
    for (int i = 0; i < fragment.getAdapter().size(); i++) {
      Object r = fragment.getAdapter().get(i);
      if (r instanceof ListRow && ((ListRow) r).getHeaderItem().getName().equals(header)) return i;
    }
    return -1;
  }

  /** Clicks the shown view whose text is the given text, as the remote's OK button does. */
  public static boolean click(View root, String text) {
    // On a text match, the search climbs the parents to the nearest clickable view, because the
    // matching TextView need not be clickable itself. It returns false if no view on that path is
    // clickable.
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
      View v = root;
      while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
      return v != null && v.performClick();
    }
    // The search is depth-first through the children and stops at the first successful click.
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        if (click(((ViewGroup) root).getChildAt(i), text)) return true;
      }
    }
    return false;
  }

  int result() {
    // The codes checked in these tests are 0 after Back, 1 at the end of the media and 4 after an
    // error.
    return shadowOf(activity).getResultCode();
  }

  /** Field name of o, declared in its class or a superclass. */
  static Object field(Object o, String name) {
    // The walk goes up from the runtime class, so private fields declared in superclasses are
    // found; the nearest declaring class wins.
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // declared further up
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name);
  }

  @Test
  public void playsBackReturnsPositionAndTheEndReturnsOne() throws Exception {
    open(view("clip.mp4"));
    playingPast(500);
    // The clip runs about 3 s, checked within 200 ms.
    assertTrue("duration " + row().getDuration(), Math.abs(row().getDuration() - 3000) < 200);
    key(activity, KeyEvent.KEYCODE_BACK);
    assertTrue("finishes", activity.isFinishing());
    Intent result = shadowOf(activity).getResultIntent();
    // Back gives result code 0 with duration and position extras.
    assertEquals(0, result());
    assertTrue("duration", Math.abs(result.getIntExtra("duration", -1) - 3000) < 200);
    int position = result.getIntExtra("position", -1);
    assertTrue("position " + position, position > 500 && position < 3000);
    // The player is closed here so the second clip gets a fresh controller.
    close(controller);

    open(view("clip2.mp4"));
    // clip2.mp4 is left to play to its end, which finishes the activity with result 1.
    assertTrue("ends", runUntil(activity::isFinishing, 30000));
    assertEquals(1, result());
  }

  @Test
  public void resumePromptAndWatchedPercent() throws Exception {
    // watchedname and watchedpath key the completion row; its path_hash is PathHasher.hash of the
    // path.
    Intent intent = view("long.mp4").putExtra("watchedname", "long.mp4").putExtra("watchedpath", "/media/long.mp4");
    open(intent);
    playingPast(100);
    key(activity, KeyEvent.KEYCODE_5); // half way: 155 s
    assertTrue("seeks to 5/10", runUntil(() -> position() > 150000, 10000));
    close(controller);
    try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
        .rawQuery("SELECT percent FROM completion WHERE path_hash=? AND name=?",
            new String[] {PathHasher.hash("/media/long.mp4"), "long.mp4"})) {
      // Closing writes the percent watched. About 155 of 310 s is 50, allowed within 2.
      assertTrue("completion written", c.moveToFirst());
      assertTrue("percent " + c.getInt(0), Math.abs(c.getInt(0) - 50) <= 2);
    }

    open(intent); // yes: resumes at the saved position
    // Reopening with the same names finds the saved position and shows a prompt, where item 0
    // resumes.
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull("resume prompt", prompt);
    shadowOf(prompt).clickOnItem(0);
    playingPast(150000);
    close(controller);

    open(intent); // no: starts at 0
    prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    // Item 1 declines, so playback starts at zero; a position under 20 s shows it did not resume
    // near 155 s.
    shadowOf(prompt).clickOnItem(1);
    playingPast(100);
    assertTrue("from the start: " + position(), position() < 20000);
  }

  @Test
  public void audioSpeedRowsAndRemoteKeys() throws Exception {
    open(view("long.mp4"));
    playingPast(100);
    // The result is ignored here; the assertion below reports a missing row.
    runUntil(() -> optionRow("Audio") != null, 5000);
    ObjectAdapter audio = optionRow("Audio");
    assertNotNull("audio row", audio);
    // long.mp4 carries two audio tracks, English and French.
    assertEquals(2, audio.size());
    String screen = String.join("|", StartApp.visibleTexts(activity.getWindow().getDecorView()));
    assertTrue(screen, screen.contains("English") && screen.contains("French"));
    assertTrue("audio: 1/2", screen.contains("Audio: 1/2"));
    // Texts are joined with |, so "|French" means some text begins with French, and the plain word
    // is clicked. Otherwise findText supplies the first text containing French.
    assertTrue(click(activity.getWindow().getDecorView(), screen.contains("|French") ? "French" : findText(screen, "French")));
    // The controls show the active track as index/count, so 2/2 confirms the switch to the second
    // track.
    assertTrue("switched", runUntil(() -> String.join("|", StartApp.visibleTexts(activity.getWindow().getDecorView())).contains("Audio: 2/2"), 10000));


    // Selecting the Speed row brings its options on screen so click can find 1.5x; each 200 ms
    // looper run lets the views update.
    fragment.setSelectedPosition(rowIndex("Speed"));
    runUntil(() -> false, 200);
    assertTrue("speed row", click(activity.getWindow().getDecorView(), "1.5x"));
    runUntil(() -> false, 200);
    // The fragment's player field wraps the engine, and that wrapper's own player field holds the
    // ExoPlayer.
    com.google.android.exoplayer2.ExoPlayer exo = (com.google.android.exoplayer2.ExoPlayer) field(field(fragment, "player"), "player");
    assertEquals("plays at 1.5x", 1.5f, exo.getPlaybackParameters().speed, 0.001f);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    key(activity, KeyEvent.KEYCODE_X);
    // X cycles the aspect mode, which is announced by a toast starting with Aspect; a second X
    // must give different text.
    assertTrue("aspect toast " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Aspect"));
    String first = ShadowToast.getTextOfLatestToast();
    key(activity, KeyEvent.KEYCODE_X);
    assertTrue("next aspect mode", !first.equals(ShadowToast.getTextOfLatestToast()));
    key(activity, KeyEvent.KEYCODE_EQUALS);
    // One EQUALS gives 29 and two MINUS give 27, so each step changes the size by 1; the value is
    // stored as a string.
    assertEquals("29", prefs.getString("subtitle_size", ""));
    key(activity, KeyEvent.KEYCODE_MINUS);
    key(activity, KeyEvent.KEYCODE_MINUS);
    assertEquals("27", prefs.getString("subtitle_size", ""));
    key(activity, KeyEvent.KEYCODE_K);
    // K shifts the subtitles by -10 and each M by +10, so K then M twice ends at 10.
    assertEquals(-10, prefs.getInt("subtitle_y_shift", 0));
    key(activity, KeyEvent.KEYCODE_M);
    key(activity, KeyEvent.KEYCODE_M);
    assertEquals(10, prefs.getInt("subtitle_y_shift", 0));
  }

  @Test
  public void subtitleRowListsTheExternalSrtAndItsCueShows() throws Exception {
    // forcedsrt adds the external long.srt as a subtitle track.
    open(view("long.mp4").putExtra("forcedsrt", new File(MEDIA, "long.srt").getPath()));
    playingPast(100);
    assertTrue("subtitle row", runUntil(() -> optionRow("Subtitles") != null, 5000));
    assertEquals("the SRT and Disabled", 2, optionRow("Subtitles").size());
    fragment.setSelectedPosition(rowIndex("Subtitles"));
    runUntil(() -> false, 200);
    String screen = String.join("|", StartApp.visibleTexts(activity.getWindow().getDecorView()));
    assertTrue(screen, screen.contains("long.srt") && screen.contains("Disabled"));
    assertTrue(click(activity.getWindow().getDecorView(), findText(screen, "long.srt")));
    com.google.android.exoplayer2.ui.SubtitleView subtitles = activity.findViewById(net.dramezo.vimuhd.R.id.exo_subtitles);
    // The test polls the SubtitleView's private cues list; reflection errors count as no cue yet.
    assertTrue("a cue (1-3 s or 25-27 s) at " + position(), runUntil(() -> {
      try {
        java.util.List<?> cues = (java.util.List<?>) field(subtitles, "cues");
        return cues != null && cues.size() > 0 && String.valueOf(((com.google.android.exoplayer2.text.Cue) cues.get(0)).text).contains("Hello");
      } catch (Exception e) {
        return false;
      }
    }, 30000));
    long at = ((com.google.android.exoplayer2.ExoPlayer) field(field(fragment, "player"), "player")).getCurrentPosition();
    // Each window widens the cue times of 1 to 3 s and 25 to 27 s by 600 ms on either side.
    assertTrue("at its time: " + at, (at >= 400 && at <= 3600) || (at >= 24400 && at <= 27600));
  }

  static String findText(String screen, String part) {
    // When no text contains part, part itself is returned, so click then looks for that exact
    // text.
    for (String t : screen.split("\\|")) if (t.contains(part)) return t;
    return part;
  }

  @Test
  public void preferenceChangedWhilePausedRestartsNearThePosition() throws Exception {
    open(view("long.mp4"));
    playingPast(100);
    key(activity, KeyEvent.KEYCODE_2); // 62 s
    assertTrue(runUntil(() -> position() > 60000, 10000));
    Object before = field(fragment, "player");
    long was = position();
    // A preference changed while the player is paused makes resume build a new player object,
    // which the check below waits for.
    controller.pause();
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("display_wallclock", true).commit();
    controller.resume();
    MediaHost.createSurfaces(activity); // the host's surfaces carry no Surface object: hand them again
    assertTrue("a new player", runUntil(() -> {
      try {
        return field(fragment, "player") != null && field(fragment, "player") != before;
      } catch (Exception e) {
        return false;
      }
    }, 10000));
    long at = ((com.google.android.exoplayer2.ExoPlayer) field(field(fragment, "player"), "player")).getCurrentPosition();
    // The new player starts 5 s before the paused position, within 1.5 s; from about 62 s that is
    // about 57 s.
    assertEquals("restarted 5 s before " + was, was - 5000, at, 1500);
  }

  @Test
  public void mediaSessionControlsThePlayer() throws Exception {
    open(view("long.mp4"));
    playingPast(100);
    // what the system's session service hands the app's session when a controller asks
    MediaSession.Callback transport = (MediaSession.Callback) field(field(fragment, "mediaSessionHelper"), "callback");
    transport.onPause();
    runUntil(() -> false, 300);
    long paused = position();
    runUntil(() -> false, 500);
    // While paused, the position may move at most 100 ms over half a second of looper time.
    assertEquals(paused, position(), 100);
    transport.onPlay();
    playingPast(paused + 500);
    transport.onSeekTo(100000);
    // The seek target is 100 s, given in milliseconds.
    assertTrue("seeks, at " + position(), runUntil(() -> position() >= 100000, 10000));

    // ResumePlayProxyActivity started with a bare intent finishes at once.
    ActivityController<ResumePlayProxyActivity> proxy = Robolectric.buildActivity(ResumePlayProxyActivity.class).setup();
    assertTrue(proxy.get().isFinishing());
  }

  @Test
  public void aStartPercentSeeksOnceTheDurationIsKnown() throws Exception {
    open(view("long.mp4").putExtra("startfrom", 50)); // 155 s of 310 s
    // startfrom is a percent, so the seek can only be made once the duration is known.
    assertTrue("starts at half, at " + position(), runUntil(() -> fragment.getAdapter().size() > 0 && position() > 150000, 10000));
  }

  @Test
  public void aSubtitleOfThePreferredLanguageWinsOverAnEarlierDefaultOne() {
    Context app = RuntimeEnvironment.getApplication();
    // Selection flag 1 is the ExoPlayer default-track flag, so French is the default track and
    // comes first.
    com.google.android.exoplayer2.Format fre = new com.google.android.exoplayer2.Format.Builder().setLanguage("fre").setSelectionFlags(1).build();
    com.google.android.exoplayer2.Format eng = new com.google.android.exoplayer2.Format.Builder().setLanguage("eng").build();
    DefaultTrackSelector.Parameters params = new DefaultTrackSelector.Builder(app).setPreferredTrackIndex(-1).setPreferredTextLanguage("eng").build();
    com.google.android.exoplayer2.source.TrackGroupArray groups = new com.google.android.exoplayer2.source.TrackGroupArray(
        new com.google.android.exoplayer2.source.TrackGroup(fre), new com.google.android.exoplayer2.source.TrackGroup(eng));
    // A support level of 4 marks each format as fully handled, so English must win on language
    // even though the default French track is listed first.
    assertEquals(eng, new DefaultTrackSelector(app).selectTextTrack(groups, new int[][] {{4}, {4}}, params, null).first.group.getFormat(0));
  }

  @Test
  public void notMediaShowsTheErrorAndOkReturnsFour() throws Exception {
    open(view("notmedia.mp4"));
    // notmedia.mp4 cannot be played, and the failure shows as an AlertDialog.
    assertTrue("error dialog", runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    runUntil(() -> false, 100);
    assertTrue(activity.isFinishing());
    // Confirming the error finishes the activity with result code 4.
    assertEquals(4, result());
  }

  @Test
  public void urlNoEngineTakesWithASubtitleShowsTheErrorAndOkReturnsFour() throws Exception {
    // the stock ExoPlayer 2 engine opens no smb:// URL
    open(new Intent(Intent.ACTION_VIEW, Uri.parse("smb://127.0.0.1/share/long.mp4"))
        .putExtra("forcedsrt", new File(MEDIA, "long.srt").getPath()));
    // This is checked at once, without waiting, because the refusal already shows during setup.
    assertTrue("error dialog", ShadowDialog.getLatestDialog() instanceof AlertDialog);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    runUntil(() -> false, 100);
    assertEquals(4, result());
  }

  /** A seek that goes at once (the session's) drops a digit key's seek still waiting its second. */
  @Test
  public void instantSeekDropsAPendingDelayedSeek() throws Exception {
    open(view("long.mp4"));
    playingPast(100);
    key(activity, KeyEvent.KEYCODE_5); // to 155 s, a second later
    ((MediaSession.Callback) field(field(fragment, "mediaSessionHelper"), "callback")).onSeekTo(20000);
    runUntil(() -> false, 2000);
    long at = ((VideoPlayerApi) field(fragment, "player")).getCurrentPosition();
    // A position under 100 s shows that the 155 s digit seek never ran.
    assertTrue("near 20 s: " + at, at >= 20000 && at < 100000);
  }

  /** The joystick held right steps 20 s at a time, up to a second before the end. */
  @Test
  public void joystickRightSeeksForwardUpToASecondBeforeTheEnd() throws Exception {
    open(view("long.mp4"));
    playingPast(100);
    // The stick is held fully right. Twenty steps of 20 s cover 400 s, more than the 310 s file,
    // so the seek stops at the clamp.
    activity.onGenericMotionEvent(stick(1f));
    runUntil(() -> false, 2000); // 20 steps
    // Centring the stick stops the repeated steps.
    activity.onGenericMotionEvent(stick(0f));
    VideoPlayerApi player = (VideoPlayerApi) field(fragment, "player");
    // The seek clamps at the duration minus 1 s, checked within 100 ms.
    assertEquals(player.getDuration() - 1000, player.getCurrentPosition(), 100);
  }

  static MotionEvent stick(float x) {
    MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
    at.setAxisValue(MotionEvent.AXIS_X, x);
    // The event has one pointer from a joystick source, with only AXIS_X set.
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
        new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
  }

  @Test
  public void sessionWithNoListenerTakesPreviousAndStop() throws Exception {
    // The controller is built with a null listener over an activity that is never set up; the
    // callbacks below must not throw.
    MediaSessionController session = new MediaSessionController(Robolectric.buildActivity(Activity.class).get(), null);
    MediaSession.Callback transport = (MediaSession.Callback) field(session, "callback");
    transport.onSkipToPrevious();
    transport.onStop();
    session.release();
  }
}
