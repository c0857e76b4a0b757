/*
 * Stands in for the system's handling of services. Every service class given, by default every
 * service the manifest declares, is created once at construction, and its onBind result is
 * registered as what bindService returns for it. Intents the app passes to startService queue up
 * in Robolectric until deliverStarts hands each one to the matching service's onStartCommand.
 * setup() calls deliverStarts between an activity's onCreate and the rest of its start, and
 * close() destroys all the services.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's own services as the system runs them for it: each is created once, its binder is what
 * bindService hands the app, and startService intents reach its onStartCommand (deliverStarts,
 * before the main looper runs on, so that a start reaches the service before a later bind answers).
 */
public final class AppServices implements Closeable {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ServiceController<? extends Service>> running = new ArrayList<>();
  /**
   * One counter is shared by all services, so start ids go 1, 2, 3 across them in delivery order.
   */
  private int startId;

  /** All services of the manifest that are in the build. */
  public AppServices() throws Exception {
    this(declared());
  }

  public AppServices(Class<?>... types) {
    for (Class<?> type : types) {
      Intent intent = new Intent(app, type);
      ServiceController<? extends Service> c =
          Robolectric.buildService(type.asSubclass(Service.class), intent).create();
      running.add(c);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          intent, new ComponentName(app, type), c.get().onBind(intent));
    }
  }

  private static Class<?>[] declared() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    List<Class<?>> types = new ArrayList<>();
    // Every service in the manifest must load as a class of the build, or Class.forName throws.
    for (ServiceInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
      types.add(Class.forName(info.name));
    }
    return types.toArray(new Class<?>[0]);
  }

  /** Hands the intents of the app's startService calls to the services' onStartCommand. */
  public void deliverStarts() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      for (ServiceController<? extends Service> c : running) {
        // Services are matched by the class name of the intent's component; an intent for a
        // service not held here is taken off the queue and dropped.
        if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
          c.withIntent(intent).startCommand(0, ++startId);
        }
      }
    }
  }

  /**
   * Sets the activity up as ActivityController.setup does, but hands the startService calls of its
   * onCreate over before the main looper runs on: on a device a start arrives before a later bind.
   */
  public <T extends Activity> ActivityController<T> setup(ActivityController<T> c) {
    c.create();
    deliverStarts();
    // These are the same steps that ActivityController.setup runs after create.
    return c.start().postCreate(null).resume().visible().topActivityResumed(true);
  }

  @SuppressWarnings("unchecked")
  public <T extends Service> T get(Class<T> type) {
    for (ServiceController<? extends Service> c : running) {
      // isInstance also matches subclasses; the first match wins, and no match gives null.
      if (type.isInstance(c.get())) return (T) c.get();
    }
    return null;
  }

  @Override
  public void close() {
    for (ServiceController<? extends Service> c : running) c.destroy();
  }
}
