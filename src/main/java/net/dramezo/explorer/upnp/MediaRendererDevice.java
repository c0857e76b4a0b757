/*
 * Publishes the app as a UPnP MediaRenderer and bridges it to the local player through broadcasts.
 * The constructor stores a static instance that the state classes reach through getInstance,
 * builds and advertises the device, starts a thread that fires AVTransport LastChange events every
 * second, and registers a receiver for player reports. Reports rewrite the position and play/pause
 * state of the transport IdleState registered, both sides locking on the AVTransport service.
 * release stops the thread, unregisters the receiver and clears the instance.
 */
package net.dramezo.explorer.upnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DLNACaps;
import org.jupnp.model.types.DLNADoc;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.impl.AVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.AVTransport;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;

import org.jupnp.support.connectionmanager.ConnectionManagerService;
import services.RenderingControlService;

public class MediaRendererDevice {
	/**
	 * While null, the state transitions skip every broadcast and activity launch.
	 */
	static MediaRendererDevice instance;
	Context context;
	UpnpService upnpService;
	LocalService<AVTransportService> avTransportService;
	PositionUpdater positionUpdater;
    AirPlayReportReceiver reportReceiver;
    IntentFilter reportFilter;
	/**
	 * Written by IdleState.onEntry and read by the report receiver under the avTransportService
	 * lock; stays null until the state machine first enters IdleState.
	 */
	AVTransport currentTransport=null;
    // Fires pending LastChange events once per second until stopped
    class PositionUpdater extends Thread {
		private boolean stopRequested = false;
		/**
		 * The thread starts itself, so avTransportService must already be assigned, which the
		 * constructor's order ensures.
		 */
		public PositionUpdater() {
			start();
		}
		/**
		 * Blocks until run sees the flag, which can take up to one sleep of about a second.
		 */
		public void stopUpdates() {
			stopRequested = true;
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			while (!stopRequested) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Publishes the LastChange values gathered since the previous tick; a failure is
                // logged and the loop keeps running.
                try {
                    ((LastChangeAwareServiceManager)avTransportService.getManager()).fireLastChange();
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}
	}
	/**
	 * Whole seconds to HH:MM:SS, e.g. 3725 gives 01:02:05; hours are not wrapped, so 90000 gives
	 * 25:00:00.
	 */
	private String formatTime(int time) {
		int hours = time/3600;
		int minutes = (time%3600)/60;
		int seconds = (time%60);
		return String.format("%02d:%02d:%02d", hours,minutes,seconds);
	}
	private String getDeviceModelName() {
		String res = Build.MODEL;
		// A few specific build model codes get readable names; any other model is used as
		// reported.
		if (res.equals("AFTB") || res.equals("AFTS")) return "Amazon Fire TV";
		else if (res.equals("AFTM")) return "Amazon Fire TV Stick";
        return res;
	}
	static MediaRendererDevice getInstance() {
		return instance;
	}
	Context getContext() { return context; }
	MediaRendererDevice(UpnpService upnpService, Context context) {
		instance = this;
		this.upnpService = upnpService;
		this.context = context;
		try {
			// A ValidationException while building or adding the device is only logged and
			// construction continues.
			upnpService.getRegistry().addDevice(createLocalDevice());
	        upnpService.getRegistry().advertiseLocalDevices();
		} catch (ValidationException e) {
			e.printStackTrace();
		}
		positionUpdater = new PositionUpdater();
        reportReceiver = new AirPlayReportReceiver();
        reportFilter = new IntentFilter();
        reportFilter.addAction("net.dramezo.airplay.action.AIRPLAY_REPORT");
        // From API 26 the not-exported flag is passed so report broadcasts from other apps are not
        // received; older releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= 26) context.registerReceiver(reportReceiver, reportFilter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(reportReceiver, reportFilter);
	}
	private LocalDevice createLocalDevice() throws ValidationException {
		 final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		 // The UUID is persisted under upnp_uuid so the UDN stays the same across restarts; on
		 // first run a random one is generated and committed synchronously.
		 String savedUuid = sharedPref.getString("upnp_uuid", null);
		 UUID uuid = null;
		 if (savedUuid==null) {
			 uuid = UUID.randomUUID();
	    	  SharedPreferences.Editor editor = sharedPref.edit();
	    	  editor.putString("upnp_uuid", uuid.toString());
	    	  editor.commit();
		 } else uuid =  UUID.fromString(savedUuid);
		 UDADeviceType type = new UDADeviceType("MediaRenderer", 1);
         DeviceIdentity identity =new DeviceIdentity(new UDN(uuid));
         DeviceDetails details = createDeviceDetails();
         List<LocalService> services = new ArrayList<LocalService>();
         
         // Create AVTransportService via annotations
         avTransportService = new AnnotationLocalServiceBinder().read(AVTransportService.class);
         AVTransportLastChangeParser parser = new AVTransportLastChangeParser();
         // The LastChange-aware manager gathers evented state for PositionUpdater to fire; each
         // service instance it creates runs TransportStateMachine starting in IdleState.
         avTransportService.setManager(new LastChangeAwareServiceManager<AVTransportService>(avTransportService,parser) {
             protected AVTransportService createServiceInstance() {
                 return new AVTransportService<AVTransport>(TransportStateMachine.class,IdleState.class);
             }
         });
         
         // Create ConnectionManager Service
         LocalService<ConnectionManagerService> connectionManagerService =  new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
         connectionManagerService.setManager(
                 new DefaultServiceManager<ConnectionManagerService>(connectionManagerService,null) {
                 @Override
                 protected ConnectionManagerService createServiceInstance() {
                     return new ConnectionManagerService();
                 }
             }
         );
         services.add(connectionManagerService);
         //Create RenderingControl Service
         LocalService<RenderingControlService> renderingControlService = new AnnotationLocalServiceBinder().read(RenderingControlService.class);
         renderingControlService.setManager(
                 new DefaultServiceManager<RenderingControlService>(renderingControlService,RenderingControlService.class)
         );            
         services.add(renderingControlService); 
         services.add(avTransportService);
         return new LocalDevice(identity, type, details,services.toArray(new LocalService[services.size()]));
	}
	
	public DeviceDetails createDeviceDetails() {
		String friendlyName = "Vimu on " + getDeviceModelName();
		String manufacturer = "DrameZo";
		ManufacturerDetails manufacturerDetails = new ManufacturerDetails(manufacturer);
		String modelName = "Vimu Player";
		String description = "Media player for Android TV";
		String modelVersion = "v4";
		ModelDetails modelDetails = new ModelDetails(modelName,description,modelVersion);
		// Declares DLNA Digital Media Renderer support at version 1.5 with an empty capability
		// list.
		DLNADoc dlna = new DLNADoc("DMR", DLNADoc.Version.V1_5);
		return new DeviceDetails(
		        friendlyName ,
		        manufacturerDetails,
		        modelDetails,
		        new DLNADoc[]{dlna},
                new DLNACaps(new String[]{}));
	}
	void release() {
		// Stops the updater first, waiting for its loop to end, then unregisters the receiver; the
		// cleared instance makes later transitions skip their broadcasts.
		positionUpdater.stopUpdates();
        context.unregisterReceiver(reportReceiver);
		instance = null;
	}
	void setCurrentTransport(AVTransport transport) {
		// Same lock as the report receiver, so a report never writes into a transport while it is
		// being swapped.
		synchronized (avTransportService) {
			currentTransport = transport;
		}
	}

    public class AirPlayReportReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras arrive in milliseconds and are truncated to whole seconds, a missing one
            // counting as 0; e.g. dur 90500 becomes 90, shown as 00:01:30.
            int dur = intent.getIntExtra("dur", 0)/1000;
            int pos = intent.getIntExtra("pos", 0)/1000;
            boolean pause = intent.getBooleanExtra("paus", false);
            synchronized (avTransportService) {
                try {
                    // Reports that arrive before IdleState has registered a transport, or while no
                    // media is present (a closing player's last one after Stop), are dropped.
                    if (currentTransport != null && currentTransport.getTransportInfo().getCurrentTransportState() != TransportState.NO_MEDIA_PRESENT) {
                        String sdur = formatTime(dur);
                        String spos = formatTime(pos);
                        // Track is fixed at 1 and relative and absolute time both get the
                        // position; a missing current URI throws here and is caught below, leaving
                        // the transport unchanged.
                        currentTransport.setPositionInfo(new PositionInfo(1, sdur, currentTransport.getMediaInfo().getCurrentURI().toString(), spos, spos));
                        // The paus flag selects PAUSED_PLAYBACK, otherwise PLAYING.
                        currentTransport.setTransportInfo(new TransportInfo(pause?TransportState.PAUSED_PLAYBACK:TransportState.PLAYING));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
