/*
 * Starts the home activity as the TV launcher would and pumps its main looper in 50 ms steps,
 * handing over service starts at each step. Tests drive it with open, click and press, and each of
 * these then runs the looper for 300 ms so the UI can settle. await repeats the same stepping
 * until a condition holds, and reads the screen through text lookups over the decor view. close
 * tears the activity down before the services, and it must be called once per instance.
 */
package net.dramezo.vimuhd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.leanback.widget.Row;
import java.io.Closeable;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import testing.AppServices;

/** The home screen as the launcher starts it, with the app's services, for the tests. */
final class HomeScreen implements Closeable {
  final AppServices services;
  final ActivityController<VimuHDActivity> controller;
  final VimuHDActivity activity;

  HomeScreen() throws Exception {
    services = new AppServices();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    // The services wrap the controller's setup, so services the activity starts during its
    // lifecycle go to them.
    controller = services.setup(Robolectric.buildActivity(VimuHDActivity.class, launcher));
    activity = controller.get();
    // The first 400 ms of looper time let the headers and the first page load before a test looks
    // at the screen.
    run(400);
  }

  VimuHDFragment fragment() {
    return (VimuHDFragment) activity.getFragmentManager().findFragmentByTag("vimu_hd_fragment");
  }

  /** Runs the main looper for that long, handing service starts over as they come. */
  void run(long millis) throws InterruptedException {
    // run(300) makes 6 passes: 300 ms of looper time, but only about 30 ms of real sleep.
    for (long t = 0; t < millis; t += 50) {
      // Service starts are delivered before each idle, so a start posted in one step is handled by
      // the next.
      services.deliverStarts();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      // The short real sleep gives background threads time to post results to the looper.
      Thread.sleep(5);
    }
  }

  /** Runs the main looper until done, for at most 20 s. */
  void await(BooleanSupplier done) throws InterruptedException {
    // The limit is wall-clock time, not looper time, so a slow host can reach it with less looper
    // time run.
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      // The failure message lists the visible texts to show what the screen held instead.
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out; visible: " + texts());
      run(50);
    }
  }

  List<String> texts() {
    return StartApp.visibleTexts(activity.getWindow().getDecorView());
  }

  /** Also the texts that show only on focus, as a card's title. */
  List<String> allTexts() {
    List<String> out = new java.util.ArrayList<>();
    collect(activity.getWindow().getDecorView(), out);
    return out;
  }

  private static void collect(View v, List<String> out) {
    // Unlike texts(), every TextView is taken whatever its visibility, and an empty text becomes
    // an empty string.
    if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
  }

  /** Selects the header with that label. */
  void open(String header) throws InterruptedException {
    VimuHDFragment f = fragment();
    // Headers are matched by their exact name in adapter order, and the first match wins.
    for (int i = 0; i < f.getAdapter().size(); i++) {
      if (((Row) f.getAdapter().get(i)).getHeaderItem().getName().equals(header)) {
        f.setSelectedPosition(i);
        run(300);
        return;
      }
    }
    throw new AssertionError("no header " + header);
  }

  /** Clicks the item that shows that text, as the remote's centre key does. */
  void click(String text) throws InterruptedException {
    click(activity.getWindow().getDecorView(), text);
  }

  /** Clicks the item under root that shows that text. */
  void click(View root, String text) throws InterruptedException {
    View v = find(root, text);
    if (v == null) throw new AssertionError("no " + text + " in " + texts());
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
    run(300);
  }

  void press(int keyCode) throws InterruptedException {
    // A down and an up event together make one key press, as a remote sends it.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    run(300);
  }

  static View find(View v, String text) {
    // The same depth-first search as click uses: the first TextView whose text equals text, else
    // null.
    if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Override
  public void close() {
    // Skipped when the test has already finished and destroyed the activity, as a back out of the
    // app does.
    if (!activity.isDestroyed()) controller.pause().stop().destroy();
    // Services close after the activity, so nothing stops while the activity still uses it.
    services.close();
  }
}
