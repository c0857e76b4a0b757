package analytics.breadcrumbs;

import android.os.Bundle;

/**
 * Receives each analytics event by its name, along with its parameter bundle.
 */
public interface AnalyticsEventListener {
  void onEvent(String eventName, Bundle eventBundle);
}
