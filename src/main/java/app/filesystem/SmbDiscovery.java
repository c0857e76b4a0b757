/*
 * Finds SMB hosts on the local network through Android's DNS-SD service discovery. start registers
 * a discovery listener for "_smb._tcp" and resolves each found service with a
 * ServiceResolveListener. That listener retries failed resolves and reports the service name and
 * host address to the caller's callback. stop ends the discovery begun by the latest start.
 */
package app.filesystem;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public class SmbDiscovery {

    public interface ResolvedCallback {
        void onResolved(String name, String ip);
    }

    /**
     * Both fields are set by start and read by stop; another start replaces them, so stop then
     * ends only the newest discovery.
     */
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;

    public void start(final Context context, final ResolvedCallback callback) {

        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
            @Override
            public void onDiscoveryStarted(String serviceType) {
            }
            @Override
            public void onDiscoveryStopped(String serviceType) {
            }
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d("SmbMdns", "Smb mdns service found");
                nsdManager.resolveService(serviceInfo, new ServiceResolveListener(serviceInfo, 0, callback));
            }
            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        nsdManager.discoverServices("_smb._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stop() {
        // Before any start both fields are null and stop does nothing.
        if (nsdManager != null && discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
    }

    private class ServiceResolveListener implements NsdManager.ResolveListener {
        private NsdServiceInfo serviceInfo;
        /**
         * The first resolve uses 0, and each failure while attempts is below 3 resolves again with
         * attempts plus one, so a service is tried at most four times.
         */
        private int attempts;
        final ResolvedCallback callback;
        ServiceResolveListener(NsdServiceInfo serviceInfo, int attempts, ResolvedCallback callback) {
            this.attempts = attempts;
            this.serviceInfo =serviceInfo;
            this.callback = callback;
        }
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            if (this.attempts<3) {
                nsdManager.resolveService(serviceInfo, new ServiceResolveListener(this.serviceInfo, this.attempts + 1, callback));
            }
        }
        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            String serviceName = serviceInfo.getServiceName();
            // getHostAddress gives the numeric text form of the resolved host's address.
            String serviceAddress = serviceInfo.getHost().getHostAddress();
            Log.d("SmbMdns", "Smb service found:" + serviceName + " at " + serviceAddress);

            if (callback!=null) {
                callback.onResolved(serviceName, serviceAddress);
            }
        }
    }
}
