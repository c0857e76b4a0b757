/*
 * Checks that the diagnostics dialog, shown over a bare Robolectric activity, fills its version
 * line and a report that holds every expected section, after the default display has been given
 * two supported modes.
 */
package diagnostics;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Display;
import android.widget.TextView;
import net.dramezo.vimuhd.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsDialogTest {

  @Test
  public void showsTheReport() {
    // the modes a TV's display offers
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
        new Display.Mode(1, 1920, 1080, 60f), new Display.Mode(2, 3840, 2160, 50f));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DiagnosticsDialog dialog = new DiagnosticsDialog(activity);
    dialog.show();

    String version = ((TextView) dialog.findViewById(R.id.app_version_name)).getText().toString();
    assertTrue(version, version.matches("Version: 1\\.0 \\(AndroidTV\\)"));
    String report = ((TextView) dialog.findViewById(R.id.dramezo_dianostics)).getText().toString();
    // Each entry is a regex for one whole report line; the switch modes line keeps its trailing ",
    // " because every mode is followed by a separator, the last one included.
    String[] sections = {"Device profile: \\S.*", "App status: Free", "HW Video decoders: .*",
        "Audio: .*", "Audio pass capabilities: AudioCapabilities\\[.*\\]",
        "Switch modes: 1920x1080@60.0, 3840x2160@50.0, ", "Memory class: \\d+",
        "Conf: a:\\d+/e:1/x2:0/tx:0/sw:0/ps:no/mp:0/dc:0/ar:0/am:0/fr:0/bs:0/"};
    for (String section : sections) {
      // The optional prefix and suffix, with (?s) letting them span newlines, let the section sit
      // on any line, but it must fill that line from start to end.
      assertTrue(section + " in\n" + report, report.matches("(?s)(.*\n)?" + section + "(\n.*)?"));
    }
  }
}
