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
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command: {@code mvn -q test -Dtest=StartApp} (surefire's default includes skip it).
 * Starts the manifest's LEANBACK_LAUNCHER activity, or with -Dstart.uri=URI [-Dstart.type=MIME]
 * the activity the manifest resolves for ACTION_VIEW on it; presses the remote keys of
 * -Dstart.keys (e.g. DPAD_DOWN,DPAD_CENTER,BACK) on the front activity; starts each activity the
 * app starts and hands results back; runs the loopers -Dstart.seconds (default 3); prints the front
 * activity and its visible text and writes target/start/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartApp {

  /** The activities started, front last, with the intents they were started with. */
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();

  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    testing.MediaHost.register();
    testing.MediaHost.startProxy();
    testing.MediaHost.probeMediaPlayerSources();
    String uri = System.getProperty("start.uri", "");
    Intent intent;
    if (uri.isEmpty()) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    } else {
      intent = new Intent(Intent.ACTION_VIEW);
      String type = System.getProperty("start.type", "");
      if (type.isEmpty()) intent.setData(Uri.parse(uri));
      else intent.setDataAndType(Uri.parse(uri), type);
    }
    intent.setPackage(app.getPackageName());
    if (!launch(new ShadowActivity.IntentForResult(intent, -1, null))) fail("no activity of the build handles " + intent);

    for (String key : System.getProperty("start.keys", "").split(",")) {
      if (key.isBlank()) continue;
      int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
      if (code == KeyEvent.KEYCODE_UNKNOWN) fail("unknown key " + key);
      Activity front = stack.peekLast().get();
      System.out.println("== key " + key.trim() + " on " + front.getClass().getName());
      front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      run(Duration.ofMillis(500));
    }
    run(Duration.ofMillis((long) (Double.parseDouble(System.getProperty("start.seconds", "3")) * 1000)));

    if (stack.isEmpty()) {
      System.out.println("== the app finished");
      return;
    }
    Activity front = stack.peekLast().get();
    View root = front.getWindow().getDecorView();
    System.out.println("== front activity: " + front.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
    System.out.println("== visible text:");
    for (String text : visibleTexts(root)) System.out.println("  " + text);
    File png = new File(System.getProperty("start.out", "target/start/screenshot.png"));
    writePng(root, png);
    System.out.println("== screenshot: " + png.getAbsolutePath());
  }

  /** Starts the activity that the manifest resolves for the intent; false if none does. */
  private boolean launch(ShadowActivity.IntentForResult request) {
    Intent intent = request.intent;
    Context app = RuntimeEnvironment.getApplication();
    String name;
    if (intent.getComponent() != null) {
      name = intent.getComponent().getClassName();
    } else {
      List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
      if (found.isEmpty()) return false;
      name = found.get(0).activityInfo.name;
    }
    Class<? extends Activity> type;
    try {
      type = Class.forName(name).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      fail("the activity " + name + " is not in the build yet");
      return false;
    }
    System.out.println("== starting " + name + " with " + intent);
    stack.addLast(Robolectric.buildActivity(type, intent).setup());
    testing.MediaHost.createSurfaces(stack.peekLast().get());
    requests.addLast(request);
    return true;
  }

  /** Runs the loopers for the given time, following the activities the app starts and ends. */
  private void run(Duration duration) throws InterruptedException {
    long end = System.currentTimeMillis() + duration.toMillis();
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(10);
      follow();
    } while (System.currentTimeMillis() < end && !stack.isEmpty());
  }

  private void follow() {
    boolean changed = true;
    while (changed && !stack.isEmpty()) {
      changed = false;
      ShadowActivity front = shadowOf(stack.peekLast().get());
      ShadowActivity.IntentForResult started = front.getNextStartedActivityForResult();
      if (started != null) {
        if (!launch(started)) {
          System.out.println("== nothing in the app handles " + started.intent);
        }
        changed = true;
      } else if (stack.peekLast().get().isFinishing()) {
        ActivityController<? extends Activity> done = stack.removeLast();
        ShadowActivity.IntentForResult request = requests.removeLast();
        ShadowActivity ended = shadowOf(done.get());
        System.out.println("== finished " + done.get().getClass().getName() + " (result " + ended.getResultCode() + ")");
        done.pause().stop().destroy();
        if (!stack.isEmpty()) {
          if (request.requestCode >= 0) {
            shadowOf(stack.peekLast().get()).receiveResult(request.intent, ended.getResultCode(), ended.getResultIntent());
          }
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
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      CharSequence t = ((TextView) v).getText();
      if (t != null && t.length() > 0) out.add(t.toString());
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }
  }

  /** Draws the view into a PNG file. */
  public static void writePng(View view, File file) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
