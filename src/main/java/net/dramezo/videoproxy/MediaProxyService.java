/*
 * Android service, both bound and started, that owns a cache proxy, a proxy configuration and a
 * playlist controller. onStartCommand builds these on its first call only and returns
 * START_STICKY. The getters and updateCache read them afterwards, so calls made before any start
 * command see nulls. Clients reach the instance through LocalBinder, and a static field holds the
 * live instance between onCreate and onDestroy.
 */
package net.dramezo.videoproxy;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import cache.CacheProxy;

import playlist.PlaylistController;

public class MediaProxyService extends Service {

    /**
     * Set on each onCreate, cleared on onDestroy.
     */
    private static MediaProxyService instance;

    private final IBinder binder = new LocalBinder();

    /**
     * Set once the members are built; later start commands reuse them.
     */
    private boolean initialized = false;

    private CacheProxy cacheProxy = null;
    private ProxyConfig config = null;

    private PlaylistController playlistController = null;

    public class LocalBinder extends Binder {
        public MediaProxyService getService() {
            return MediaProxyService.this;
        }
    }


    public void stopCache() {
        if (cacheProxy != null)
            cacheProxy.stop();
    }

    public PlaylistController getPlaylistController() {
        return playlistController;
    }


    public void updateCache(String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Does nothing before the proxy exists; otherwise the cacheDisable preference is passed
        // inverted, so a stored true sends false.
        if (sp != null && cacheProxy != null)
            cacheProxy.update(url, !sp.getBoolean("cacheDisable", false));
    }


    public class ProxyConfig {
        public String label = "";
        public boolean enabled = false;
        public int port = 0;
        public int timeout = 0;
    }

    public void setConfig(ProxyConfig config) {
        // The new config replaces the old one only when one already exists, and under a lock on
        // the old object.
        if (this.config != null)
        synchronized (this.config) {
            this.config = config;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d("DrameZoProxyService", "onCreated");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is stopped before the static reference is cleared.
        stopCache();
        instance = null;
        Log.d("DrameZoProxyService", "onDestroyed");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DrameZoProxyService", "onStarted");

        if(!initialized) {

            try {
                config = new ProxyConfig();
                // An IOException here leaves cacheProxy null, which stopCache and updateCache both
                // check for.
                cacheProxy = new CacheProxy();
            } catch (IOException e) {
                e.printStackTrace();
            }



            playlistController = new PlaylistController();

            initialized = true;
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
