/*
 * Runs the app inside Robolectric the way a person at the TV would. A launch intent is built from
 * system properties, and launch() resolves it, sets the activity up through AppServices and pushes
 * it on a stack. run() alternates delivering service starts, stepping the main looper and calling
 * follow(), which launches whatever the front activity started; when the front finishes, follow()
 * destroys it, returns its result and resumes the activity below. Services, decoders and the proxy
 * are set up before the first launch, because launch hands every activity to AppServices. At the
 * end the front activity's texts and a screenshot are written.
 */
package net.dramezo.vimuhd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import testing.AppServices;

/**
 * The start command: {@code mvn -q test -Dtest=StartApp} (surefire's default includes skip it).
 * Starts the manifest's LEANBACK_LAUNCHER activity, or with -Dstart.uri=URI [-Dstart.type=MIME]
 * the activity the manifest resolves for ACTION_VIEW on it; presses the remote keys of
 * -Dstart.keys (e.g. DPAD_DOWN,DPAD_CENTER,BACK) on the front activity; starts each activity the
 * app starts and hands results back; runs the loopers -Dstart.seconds (default 3); prints the front
 * activity and its visible text and writes target/start/screenshot.png. -Dstart.component=CLASS
 * starts the app's activity of that class instead (with start.uri as its data when given), as
 * another program of the device does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartApp {

  /** The activities started, front last, with the intents they were started with. */
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  /**
   * Kept in step with stack: each entry is the request that started the activity at the same
   * depth, and follow() pops both together to learn whether a result is owed.
   */
  private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
  /** The app's services, run as the system runs them when the app starts and binds them. */
  private AppServices services;

  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    services = new AppServices();
    testing.MediaHost.register();
    testing.MediaHost.startProxy();
    testing.MediaHost.probeMediaPlayerSources();
    String uri = System.getProperty("start.uri", "");
    String component = System.getProperty("start.component", "");
    Intent intent;
    // start.component wins over the other modes: the named class is started directly, without
    // intent resolution, with start.uri as data if given.
    if (!component.isEmpty()) {
      intent = new Intent().setClassName(app, component);
      if (!uri.isEmpty()) intent.setData(Uri.parse(uri));
    } else if (uri.isEmpty()) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    } else {
      intent = new Intent(Intent.ACTION_VIEW);
      // Without start.type, the type that the file name tells, as a file manager sets it.
      String type = System.getProperty("start.type", "");
      // A name the JDK's type table does not know gives null, which becomes "" so that the intent
      // goes out with data only.
      if (type.isEmpty()) type = Objects.toString(URLConnection.guessContentTypeFromName(uri), "");
      if (type.isEmpty()) intent.setData(Uri.parse(uri));
      else intent.setDataAndType(Uri.parse(uri), type);
    }
    // Limits resolution to this app's own activities.
    intent.setPackage(app.getPackageName());
    if (!launch(new ShadowActivity.IntentForResult(intent, -1, null))) fail("no activity of the build handles " + intent);

    // Lets the first activity settle for half a second before any key arrives.
    run(Duration.ofMillis(500));
    for (String key : System.getProperty("start.keys", "").split(",")) {
      if (key.isBlank()) continue;
      // Key names are given without the prefix: "DPAD_DOWN" becomes KEYCODE_DPAD_DOWN, and a typo
      // gives KEYCODE_UNKNOWN and fails the run.
      int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
      if (code == KeyEvent.KEYCODE_UNKNOWN) fail("unknown key " + key);
      Activity front = stack.peekLast().get();
      System.out.println("== key " + key.trim() + " on " + front.getClass().getName());
      // Done before each key because a key press on a device leaves touch mode, and focus follows
      // different rules in touch mode.
      leaveTouchMode(front.getWindow().getDecorView());
      boolean handled = front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      // The down event's return value tells whether a view used the key; only an unused arrow key
      // moves focus here, as a device's view root would.
      if (!handled) moveFocus(front.getWindow().getDecorView(), code);
      run(Duration.ofMillis(500));
    }
    // start.seconds may have a fraction: "1.5" runs 1500 ms.
    run(Duration.ofMillis((long) (Double.parseDouble(System.getProperty("start.seconds", "3")) * 1000)));

    // follow() has popped every activity, so there is nothing left to show.
    if (stack.isEmpty()) {
      System.out.println("== the app finished");
      return;
    }
    Activity front = stack.peekLast().get();
    View root = front.getWindow().getDecorView();
    System.out.println("== front activity: " + front.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
    System.out.println("== visible text:");
    for (String text : visibleTexts(root)) System.out.println("  " + text);
    // start.out overrides the screenshot path.
    File png = new File(System.getProperty("start.out", "target/start/screenshot.png"));
    writePng(root, png);
    System.out.println("== screenshot: " + png.getAbsolutePath());
  }

  /** A key press leaves touch mode, where focus goes only to views focusable in touch mode. */
  private static void leaveTouchMode(View root) throws ReflectiveOperationException {
    // Neither getViewRootImpl nor ensureTouchMode is public API, so both are reached by
    // reflection; passing false asks to leave touch mode.
    Object viewRoot = View.class.getMethod("getViewRootImpl").invoke(root);
    Method ensureTouchMode = viewRoot.getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
    ensureTouchMode.setAccessible(true);
    ensureTouchMode.invoke(viewRoot, false);
  }

  /**
   * What the system's view root does with an arrow key that no view used: it gives the window its
   * first focus, or moves the focus to the next view in that direction.
   */
  private static void moveFocus(View root, int code) {
    int direction;
    switch (code) {
      case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
      case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
      case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
      case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
      // Other keys, such as DPAD_CENTER or BACK, never move focus here.
      default: return;
    }
    View focused = root.findFocus();
    if (focused == null) {
      // With no focus yet, the first arrow only gives the window its default focus and does not
      // move it further.
      root.restoreDefaultFocus();
      return;
    }
    View next = focused.focusSearch(direction);
    // focusSearch returns null when no view lies in that direction, and focus then stays where it
    // is.
    if (next != null) next.requestFocus(direction);
  }

  /** Starts the activity that the manifest resolves for the intent; false if none does. */
  private boolean launch(ShadowActivity.IntentForResult request) throws ClassNotFoundException {
    Intent intent = request.intent;
    Context app = RuntimeEnvironment.getApplication();
    String name;
    // An explicit component is taken as it is; otherwise the first activity that the package
    // manager lists for the intent is used.
    if (intent.getComponent() != null) {
      name = intent.getComponent().getClassName();
    } else {
      List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
      if (found.isEmpty()) return false;
      name = found.get(0).activityInfo.name;
    }
    // A class that is not an Activity fails here with ClassCastException.
    Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
    System.out.println("== starting " + name + " with " + intent);
    // AppServices.setup delivers the service starts made in onCreate before the looper runs on.
    stack.addLast(services.setup(Robolectric.buildActivity(type, intent)));
    // Done after setup, so the new window's views exist when their SurfaceViews are told that
    // their surfaces are ready.
    testing.MediaHost.createSurfaces(stack.peekLast().get());
    requests.addLast(request);
    return true;
  }

  /** Runs the loopers for the given time, following the activities the app starts and ends. */
  private void run(Duration duration) throws InterruptedException, ClassNotFoundException {
    // Wall-clock deadline. Each pass moves the looper's clock 50 ms but sleeps only 10 ms, so
    // looper time may run ahead of real time.
    long end = System.currentTimeMillis() + duration.toMillis();
    // The do-while runs at least one pass, even for a zero duration, and stops early once the app
    // has finished every activity.
    do {
      services.deliverStarts();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      // The real sleep gives the app's background threads time to post their work before the next
      // idle.
      Thread.sleep(10);
      follow();
    } while (System.currentTimeMillis() < end && !stack.isEmpty());
  }

  private void follow() throws ClassNotFoundException {
    // Repeats until a pass finds nothing to do, so a chain such as a start followed at once by a
    // finish is handled within one call.
    boolean changed = true;
    while (changed && !stack.isEmpty()) {
      changed = false;
      ShadowActivity front = shadowOf(stack.peekLast().get());
      ShadowActivity.IntentForResult started = front.getNextStartedActivityForResult();
      if (started != null) {
        // The started intent has been taken off the front activity's queue either way, so a start
        // that nothing handles is only reported, never retried.
        if (!launch(started)) {
          System.out.println("== nothing in the app handles " + started.intent);
        }
        changed = true;
      } else if (stack.peekLast().get().isFinishing()) {
        ActivityController<? extends Activity> done = stack.removeLast();
        ShadowActivity.IntentForResult request = requests.removeLast();
        ShadowActivity ended = shadowOf(done.get());
        System.out.println("== finished " + done.get().getClass().getName() + " (result " + ended.getResultCode() + ")");
        // The finished activity is driven to destroy before its result is handed on.
        done.pause().stop().destroy();
        if (!stack.isEmpty()) {
          // Only activities started for a result get one back; a negative request code, such as
          // the first launch's -1, gets none.
          if (request.requestCode >= 0) {
            shadowOf(stack.peekLast().get()).receiveResult(request.intent, ended.getResultCode(), ended.getResultIntent());
          }
          // The activity below comes back to the front.
          stack.peekLast().resume();
        }
        changed = true;
      }
    }
  }

  /** The text of every visible TextView in a view tree, depth first. */
  public static List<String> visibleTexts(View root) {
    List<String> out = new ArrayList<>();
    collect(root, out);
    return out;
  }

  private static void collect(View v, List<String> out) {
    // A view that is INVISIBLE or GONE hides its whole subtree, so its children are not visited.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      CharSequence t = ((TextView) v).getText();
      // Buttons and other TextView subclasses count too; empty texts are skipped.
      if (t != null && t.length() > 0) out.add(t.toString());
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }
  }

  /** Draws the view into a PNG file. */
  public static void writePng(View view, File file) throws Exception {
    // A view that has not been laid out has size 0, and a bitmap needs at least 1x1, so the image
    // is then one pixel.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    // Creates target/start, or whatever folder start.out names.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
