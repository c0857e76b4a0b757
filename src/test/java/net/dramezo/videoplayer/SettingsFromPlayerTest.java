/*
 * Opens PlayerActivity with the ExoPlayer 2 adaptive preference on, waits for the view whose
 * content description is "Settings", and clicks it to get the PreferencesActivity intent. The
 * player is closed before the settings screen is built from that intent. The settings screen is
 * built twice, once for each nested screen, so each one is opened from the root. shownScreen takes
 * the last child fragment of the settings fragment as the screen on display.
 */
package net.dramezo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragment;
import java.util.ArrayList;
import java.util.List;
import net.dramezo.vimuhd.PreferencesActivity;
import net.dramezo.vimuhd.R;
import net.dramezo.vimuhd.StartApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import testing.MediaHost;

/** The settings action of the player opens the settings screen, its switches and two nested screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsFromPlayerTest {

  /**
   * Depth first, returning the first view whose content description matches exactly, or null when
   * no view matches. A view with no description is compared as the string "null".
   */
  static View described(View v, String description) {
    if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = described(((ViewGroup) v).getChildAt(i), description);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The settings screen shown now: the last child fragment of the settings fragment. */
  static PreferenceFragment shownScreen(PreferencesActivity settings) {
    // The nested screen opened last is the last child fragment; the cast fails if that child isn't
    // a PreferenceFragment.
    Fragment root = settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
    List<Fragment> children = new ArrayList<>(root.getChildFragmentManager().getFragments());
    return (PreferenceFragment) children.get(children.size() - 1);
  }

  @After
  public void host() {
    // Unregisters after every test; the test registers at its start, so the host is set up only
    // for the run that uses it.
    MediaHost.unregister();
  }

  @Test
  public void settingsActionOpensTheSettingsAndItsNestedScreens() throws Exception {
    MediaHost.register();
    // the stock ExoPlayer 2 engine (ExoVideoPlayer)
    android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
        .edit().putBoolean("use_exo2_adaptive", true).commit();
    ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
        PlayerActivityTest.view("clip.mp4")).setup();
    MediaHost.createSurfaces(player.get());
    // Waits up to 20 s for the controls to show the button. The lookup is then repeated, because
    // runUntil gives back only whether the condition held.
    PlayerActivityTest.runUntil(() -> described(player.get().getWindow().getDecorView(), "Settings") != null, 20000);
    View button = described(player.get().getWindow().getDecorView(), "Settings");
    assertNotNull("settings button", button);
    button.performClick();
    Intent started = shadowOf(player.get()).getNextStartedActivity();
    assertEquals(PreferencesActivity.class.getName(), started.getComponent().getClassName());

    // The player is closed before the settings activity is built from the captured intent.
    PlayerActivityTest.close(player);

    ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class, started).setup();
    PreferencesActivity settings = c.get();
    PlayerActivityTest.runUntil(() -> false, 200);
    View root = settings.getWindow().getDecorView();
    String shown = String.join("|", StartApp.visibleTexts(root));
    assertTrue(shown, shown.contains("Video and playback") && shown.contains("Languages and subtitles"));
    // Clicking the switch has to write show_sdcard = true to the default preferences at once.
    assertTrue(PlayerActivityTest.click(root, "Show internal storage"));
    assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("show_sdcard", false));
    assertTrue(shown, shown.contains("Make thumbnails from videos"));

    assertTrue(PlayerActivityTest.click(root, "Video and playback"));
    PlayerActivityTest.runUntil(() -> false, 200);
    PreferenceFragment video = shownScreen(settings);
    assertNotNull(video.findPreference("use_exo2_adaptive"));
    assertNotNull(video.findPreference("media_engine_mode"));
    for (String key : new String[] {"mpcm", "convert_surround_from", "ac3_to_ac3", "eac3_to_ac3", "dts_to_ac3",
        "dtshd_to_ac3", "truehd_to_ac3", "other_to_ac3"}) assertNotNull(key, video.findPreference(key));
    // Destroyed and rebuilt from the same intent, so the second nested screen is opened from the
    // root and not from within the first.
    c.pause().stop().destroy();

    c = Robolectric.buildActivity(PreferencesActivity.class, started).setup();
    settings = c.get();
    PlayerActivityTest.runUntil(() -> false, 200);
    assertTrue(PlayerActivityTest.click(settings.getWindow().getDecorView(), "Languages and subtitles"));
    PlayerActivityTest.runUntil(() -> false, 200);
    PreferenceFragment subtitles = shownScreen(settings);
    ListPreference language = subtitles.findPreference("prefSubLanguage");
    assertTrue("languages " + language.getEntries().length, language.getEntries().length > 100);
    // Index 2 of the language values has to be the three-letter code "eng".
    assertEquals("eng", language.getEntryValues()[2]);
    ListPreference charset = subtitles.findPreference("subtitleCharset");
    assertTrue("charsets", charset.getEntries().length > 10);
  }
}
