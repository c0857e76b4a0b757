/*
 * Runs the UPnP stack for the lifetime of the bound service. onCreate acquires a multicast lock,
 * starts a jUPnP service with a custom configuration, and builds the browser and renderer on top
 * of it; onDestroy undoes these steps in reverse. The configuration replaces jUPnP's transport
 * with a Jetty client and a private Jetty server, and widens address selection so listed loopback
 * interfaces can be used.
 */
package net.dramezo.explorer.upnp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * The app's UPnP stack as a bound service: a jUPnP service on the network, the UpnpBrowser that
 * browses DLNA servers with it and the MediaRendererDevice that publishes the TV as a renderer.
 * It holds a Wi-Fi multicast lock while it runs, so SSDP datagrams reach it.
 */
public class GTVUPnPServiceImpl extends Service {

	/**
	 * Created and started in onCreate and shut down in onDestroy; the browser and renderer depend
	 * on it.
	 */
	private UpnpService upnpService;
	private UpnpBrowser upnpBrowser;
	private MediaRendererDevice renderer;
	private WifiManager.MulticastLock multicastLock;
	private final IBinder binder = new UpnpServiceBinder();

	/**
	 * Clients receive the browser rather than the service; it is set in onCreate, which runs
	 * before any bind.
	 */
	public class UpnpServiceBinder extends Binder {
		public UpnpBrowser getService() {
			return upnpBrowser;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock("GTVUPnPService");
		// Not reference counted, so the single release in onDestroy frees the lock however many
		// acquires happened.
		multicastLock.setReferenceCounted(false);
		// Acquired before startup, so multicast packets already arrive when discovery begins.
		multicastLock.acquire();
		upnpService = new UpnpServiceImpl(new Configuration());
		upnpService.startup();
		// Both are built only after startup, since they use the running service.
		upnpBrowser = new UpnpBrowser(upnpService);
		renderer = new MediaRendererDevice(upnpService, getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// The renderer is released while the service is still running, and the lock is released
		// only after shutdown.
		renderer.release();
		upnpService.shutdown();
		multicastLock.release();
		super.onDestroy();
	}

	/**
	 * jUPnP's default configuration on Android, with its Jetty 9 transport: an HTTP client, and an
	 * HTTP server of this stack's own (jUPnP's shared Jetty container opens no connector and its
	 * default configuration gives the client no settings). The interfaces named in jUPnP's property
	 * org.jupnp.network.useInterfaces are used even when they are loopback.
	 */
	static class Configuration extends DefaultUpnpServiceConfiguration {
		/**
		 * Uses jUPnP's default HTTP and multicast response ports.
		 */
		Configuration() {
			// jUPnP has no Android configuration of its own; the default one runs there
			super(NetworkAddressFactoryImpl.DEFAULT_TCP_HTTP_LISTEN_PORT,
					NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false);
		}

		@Override
		public StreamClient createStreamClient() {
			// The client runs on the configuration's synchronous protocol executor.
			return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
		}

		@Override
		public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
			// Each stream server gets a new JettyContainer and so its own Jetty Server, listening
			// on the factory's stream port.
			return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(
					new JettyContainer(), networkAddressFactory.getStreamListenPort()));
		}

		@Override
		protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
			// Overrides only the two filters below; everything else keeps the default behaviour.
			return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
				@Override
				protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
					// A loopback interface is accepted only when it is up and listed in
					// useInterfaces; otherwise the default rules decide.
					if (iface.isLoopback() && iface.isUp() && useInterfaces.contains(iface.getName()))
						return true;
					return super.isUsableNetworkInterface(iface);
				}

				@Override
				protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
					// On a listed loopback interface only 4-byte (IPv4) addresses qualify, so ::1
					// is skipped.
					if (address.isLoopbackAddress() && useInterfaces.contains(iface.getName()))
						return address.getAddress().length == 4;
					return super.isUsableAddress(iface, address);
				}
			};
		}
	}

	/** A Jetty 9 server that listens where jUPnP's stream server asks and serves its servlet. */
	static class JettyContainer implements ServletContainerAdapter {
		/**
		 * One server per container; connectors and a single handler are added before it starts.
		 */
		private final Server server = new Server();

		@Override
		public void setExecutorService(ExecutorService executorService) {
			// Jetty keeps its own thread pool
		}

		@Override
		public synchronized int addConnector(String host, int port) throws IOException {
			ServerConnector connector = new ServerConnector(server);
			connector.setHost(host);
			connector.setPort(port);
			connector.open();
			server.addConnector(connector);
			return connector.getLocalPort();
		}

		@Override
		public synchronized void registerServlet(String contextPath, Servlet servlet) {
			// Only the first servlet is registered; later calls keep the existing handler.
			if (server.getHandler() != null)
				return;
			ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
			// A null or empty path leaves the handler on Jetty's default context path.
			if (contextPath != null && contextPath.length() > 0)
				handler.setContextPath(contextPath);
			handler.addServlet(new ServletHolder(servlet), "/*");
			server.setHandler(handler);
		}

		@Override
		public synchronized void startIfNotRunning() {
			// Checking isStarting as well avoids calling start twice while a start is in progress.
			if (!server.isStarted() && !server.isStarting()) {
				try {
					server.start();
				} catch (Exception e) {
					// start declares Exception, and this interface method throws no checked
					// exceptions.
					throw new RuntimeException("Can't start the HTTP server", e);
				}
			}
		}

		@Override
		public synchronized void stopIfRunning() {
			try {
				// Stop errors are swallowed, so shutdown continues.
				server.stop();
			} catch (Exception e) {
				// stopping is best effort; the connectors are closed either way
			}
		}
	}
}
