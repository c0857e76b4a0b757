package analytics.breadcrumbs;

import android.os.Bundle;

import app.analytics.AnalyticsConnector;

public class AnalyticsEventForwarder implements AnalyticsEventLogger {

  private final AnalyticsConnector analytics;

    public AnalyticsEventForwarder(AnalyticsConnector analytics) {
        this.analytics = analytics;
    }

    @Override
    public void logEvent(String s, Bundle bundle) {
        // Every event goes out with the same fixed first argument "clx". The name and bundle are
        // passed through unchanged.
        analytics.logEvent("clx", s, bundle);
    }
}
