package analytics.breadcrumbs;

import android.os.Bundle;

import breadcrumbs.BreadcrumbHandler;
import breadcrumbs.BreadcrumbSource;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadcrumbEventReceiver
    implements AnalyticsEventListener, BreadcrumbSource {

  private BreadcrumbHandler logger;

  @Override
  public void onEvent(String eventName, Bundle eventBundle) {
    // The handler is read once, so the null check and the call use the same reference. Events that
    // arrive before a handler is registered are dropped.
    BreadcrumbHandler handler = logger;
    if (handler != null) {
      try {
        handler.handleBreadcrumb("$A$:"
                + serializeEvent(eventName, eventBundle));
      } catch (JSONException ex) {
        Logger.getLogger().warn(
            "Unable to serialize Firebase Analytics event to breadcrumb.");
      }
    }
  }

  @Override
  public void registerBreadcrumbHandler(BreadcrumbHandler logger) {
    this.logger = logger;
    Logger.getLogger().debug(
        "Registered Firebase Analytics event receiver for breadcrumbs");
  }

  /**
   * Builds {"name": eventName, "parameters": {...}}, with one parameter per bundle key. An empty
   * bundle gives an empty parameters object.
   */
  private static String serializeEvent(
      String eventName, Bundle params) throws JSONException {
    final JSONObject eventJson =
        new JSONObject();
    final JSONObject paramsJson =
        new JSONObject();

    for (String param : params.keySet()) {
      paramsJson.put(param, params.get(param));
    }

    eventJson.put("name", eventName);
    eventJson.put("parameters", paramsJson);

    return eventJson.toString();
  }
}
