package app.analytics;

import core.AppOptions;
import core.DataCollectionState;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.v2_2;
import com.google.firebase.analytics.connector.internal.f_2;

import common.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import measurement.AnalyticsCore;
import events.EventSubscriber;

/**
 * Single process-wide connector that gates events and listener registrations by origin before they
 * reach the shared measurement instance.
 */
public class FirebaseAnalyticsConnector implements AnalyticsConnector {
   private static volatile AnalyticsConnector instance;
   final AnalyticsCore measurement;
   final Map connectors;

   FirebaseAnalyticsConnector(AnalyticsCore measurement) {
      Preconditions.checkNotNull(measurement);
      this.measurement = measurement;
      this.connectors = new ConcurrentHashMap();
   }

   public static AnalyticsConnector getInstance(AppOptions app, Context context, EventSubscriber subscriber) {
      Preconditions.checkNotNull(app);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(subscriber);
      Preconditions.checkNotNull(context.getApplicationContext());
      // Double-checked locking on the volatile field: the outer check skips the lock once set, and
      // the inner check stops two racing callers from each building an instance.
      if (instance == null) {
         synchronized(FirebaseAnalyticsConnector.class) {
            if (instance == null) {
               Bundle configuration = new Bundle(1);
               if (app.isDefaultApp()) {
                  // Forward data collection changes to the measurement instance
                  subscriber.subscribe(DataCollectionState.class, Runnable::run, event -> {
                     boolean enabled = ((DataCollectionState) event.getPayload()).enabled;
                     // Taking the class lock makes a callback on another thread wait until
                     // getInstance has assigned instance.
                     synchronized(FirebaseAnalyticsConnector.class) {
                        ((FirebaseAnalyticsConnector) Preconditions.checkNotNull(instance)).measurement.setDataCollectionEnabled(enabled);
                     }
                  });
                  // Only the default app passes its data collection default; for other apps the
                  // configuration bundle stays empty.
                  configuration.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
               }

               instance = new FirebaseAnalyticsConnector(v2_2.r(context, null, null, null, configuration).o());
            }
         }
      }

      return instance;
   }

   /**
    * An empty origin never counts as registered.
    */
   private final boolean isRegistered(String origin) {
      return !origin.isEmpty() && this.connectors.containsKey(origin) && this.connectors.get(origin) != null;
   }

   @Override
   public AnalyticsConnector.AnalyticsListener registerAnalyticsConnectorListener(final String origin, AnalyticsConnector.ConnectorCallback callback) {
      Preconditions.checkNotNull(callback);
      Object connector = null;
      if (com.google.firebase.analytics.connector.internal.b_2.f(origin)) {
         // A second registration for the same origin returns null and keeps the existing
         // connector.
         if (this.isRegistered(origin)) {
            return null;
         }

         AnalyticsCore measurement = this.measurement;
         // Only "fiam", "crash" and "clx" get a connector; any other origin stores nothing and
         // returns null.
         if ("fiam".equals(origin)) {
            connector = new com.google.firebase.analytics.connector.internal.d_2(measurement, callback);
         } else if ("crash".equals(origin) || "clx".equals(origin)) {
            connector = new f_2(measurement, callback);
         }
      }

      if (connector != null) {
         this.connectors.put(origin, connector);
         return new AnalyticsConnector.AnalyticsListener() {
         };
      } else {
         return null;
      }
   }

   @Override
   public void logEvent(String origin, String name, Bundle params) {
      // Replaced with an empty bundle so the checks and measurement never receive null.
      if (params == null) {
         params = new Bundle();
      }

      // Each check gates the next; if any fails, the event is dropped without notice.
      if (com.google.firebase.analytics.connector.internal.b_2.f(origin)) {
         if (com.google.firebase.analytics.connector.internal.b_2.d(name, params)) {
            if (com.google.firebase.analytics.connector.internal.b_2.c(origin, name, params)) {
               com.google.firebase.analytics.connector.internal.b_2.b(origin, name, params);
               this.measurement.logEvent(origin, name, params);
            }
         }
      }
   }

}
