/*
 * Performs the AVTransport actions shared by both states. When the renderer device exists, each
 * helper sends a control broadcast whose action extra (stop, play, pause or seek) the player acts
 * on; it then updates the transport info and LastChange values and returns the state class to move
 * to. startUriPlayback also reads the DIDL-Lite metadata and launches a photo or video player
 * activity. With no device instance, broadcasts and launches are skipped but the transport model
 * is still updated.
 */
package net.dramezo.explorer.upnp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.util.List;

import net.dramezo.videoplayer.PhotoPlayerActivity;
import net.dramezo.videoplayer.PlayerActivity;

import org.jupnp.support.avtransport.impl.state.AbstractState;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;

public class StateTransitions {
	static Class<? extends AbstractState<?>> stopTransport(AbstractState state) {
		MediaRendererDevice device =  MediaRendererDevice.getInstance();
        if (device!=null) {
			Context context = device.getContext();
			Intent intent = new Intent();
			intent.setAction("net.dramezo.airplay.action.AIRPLAY_CONTROL");
			intent.putExtra("action", "stop");
			context.sendBroadcast(intent);

		}
		// Returning IdleState makes the machine enter it, and its onEntry re-registers the
		// transport with the device.
		return IdleState.class;
	}
	
	static Class<? extends AbstractState<?>> startUriPlayback(AbstractState state, URI uri, String metaData) {
		String mime = "";
		String name = "";
		
		MediaRendererDevice device =  MediaRendererDevice.getInstance();
		// Any running player is told to stop before the new media is opened.
		if (device != null) {
			Context context = device.getContext();
			Intent intent = new Intent();
			intent.setAction("net.dramezo.airplay.action.AIRPLAY_CONTROL");
			intent.putExtra("action", "stop");
			context.sendBroadcast(intent);
		}
		Log.d("UpnpPushStateTransition", "OPEN NEW UPNP URL: " + uri.toString());
		try {
			// Only the first DIDL item is used, for its title and its first resource's MIME type;
			// a parse failure is logged and leaves both empty, sending the media to the video
			// player without a forced name.
			List<Item> items = (new DIDLParser()).parse(metaData).getItems();

			if (!items.isEmpty()) {
				DIDLObject obj = items.get(0);
                name = obj.getTitle();
				Res res = obj.getFirstResource();
				ProtocolInfo info = res.getProtocolInfo();
				try {
					mime = info.getContentFormatMimeType().toString();
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Position restarts at zero on track 1, and both URI variables are evented so control
		// points see the new media.
		state.getTransport().setMediaInfo(new MediaInfo(uri.toString(), metaData));
		state.getTransport().setPositionInfo(new PositionInfo(1, "00:00:00", uri.toString(),
                "00:00:00", "00:00:00"));
		state.getTransport().getLastChange().setEventedValue(state.getTransport().getInstanceId(),
				new EventedValue[]{
				new AVTransportVariable.AVTransportURI(uri),
					new AVTransportVariable.CurrentTrackURI(uri)
				});
		if (device!=null) {
			Context context = device.getContext();
			Intent target;
			// A MIME type starting with image/, or a URI containing .jpg or .jpeg in any case
			// (e.g. a path ending PIC.JPG), goes to the photo player; everything else goes to the
			// video player.
			if (mime.startsWith("image/") || uri.toString().toLowerCase().contains(".jpg")|| uri.toString().toLowerCase().contains(".jpeg")) {
				target = new Intent(context, PhotoPlayerActivity.class);
                target.setAction("android.intent.action.VIEW");
                // NEW_TASK allows starting from a non-activity context; SINGLE_TOP reuses a player
                // instance already on top.
                target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP );
                target.setData(Uri.parse(uri.toString()));
                target.putExtra("airplay", true);
				Log.i("UpnpPushStateTransition","Start image: "+uri.toString());
            }
			else {
				target = new Intent(context, PlayerActivity.class);
                target.setAction("android.intent.action.VIEW");
                target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP );
                target.setData(Uri.parse(uri.toString()));
                target.putExtra("airplay", true);
                if (name != null && !name.isEmpty()) target.putExtra("forcename", name);
				Log.i("UpnpPushStateTransition","Start video: "+uri.toString());
			}
			
			context.startActivity(target);

		}
		else {
			Log.e("UPNP PUSH","NO APP CONTEXT!");
		}
	   // Status and speed are kept from the current info; only the state becomes PLAYING, evented
	   // together with the actions the given state allows.
	   state.getTransport().setTransportInfo(new TransportInfo(TransportState.PLAYING, state.getTransport().getTransportInfo().getCurrentTransportStatus(), state.getTransport().getTransportInfo().getCurrentSpeed()));
	     state.getTransport().getLastChange().setEventedValue(
	                    state.getTransport().getInstanceId(),
	                    new EventedValue[]{
	                            new AVTransportVariable.TransportState(TransportState.PLAYING),
	                            new AVTransportVariable.CurrentTransportActions(state.getCurrentTransportActions())
	                    }
	            );
		return PlayingState.class;
	}
	static Class<? extends AbstractState<?>> playTransport(AbstractState state) {
		MediaRendererDevice device =  MediaRendererDevice.getInstance();
		if (device!=null) {
			Context context = device.getContext();
			Intent intent = new Intent();
			intent.setAction("net.dramezo.airplay.action.AIRPLAY_CONTROL");
			intent.putExtra("action", "play");
			context.sendBroadcast(intent);
		}
	     state.getTransport().setTransportInfo(new TransportInfo(TransportState.PLAYING, state.getTransport().getTransportInfo().getCurrentTransportStatus(), state.getTransport().getTransportInfo().getCurrentSpeed()));
	     state.getTransport().getLastChange().setEventedValue(
	                    state.getTransport().getInstanceId(),
	                    new EventedValue[]{
	                            new AVTransportVariable.TransportState(TransportState.PLAYING),
	                            new AVTransportVariable.CurrentTransportActions(state.getCurrentTransportActions())
	                    }
	            );
		return PlayingState.class;
	}
    static Class<? extends AbstractState<?>> pauseTransport(AbstractState state) {
		MediaRendererDevice device =  MediaRendererDevice.getInstance();
		if (device!=null) {
			Context context = device.getContext();
			Intent intent = new Intent();
			intent.setAction("net.dramezo.airplay.action.AIRPLAY_CONTROL");
			intent.putExtra("action", "pause");
			context.sendBroadcast(intent);
		}
		 // Pause stays in PlayingState; only the transport state changes, so a later play goes
		 // through playTransport.
		 state.getTransport().setTransportInfo(new TransportInfo(TransportState.PAUSED_PLAYBACK, state.getTransport().getTransportInfo().getCurrentTransportStatus(), state.getTransport().getTransportInfo().getCurrentSpeed()));
	     state.getTransport().getLastChange().setEventedValue(
	                    state.getTransport().getInstanceId(),
	                    new EventedValue[]{
	                            new AVTransportVariable.TransportState(TransportState.PAUSED_PLAYBACK),
	                            new AVTransportVariable.CurrentTransportActions(state.getCurrentTransportActions())
	                    }
	            );
		return PlayingState.class;
	}	
    static Class<? extends AbstractState<?>> seekTransport(AbstractState state, SeekMode mode, String target) {
		MediaRendererDevice device =  MediaRendererDevice.getInstance();
		if (device!=null) {
			Context context = device.getContext();
			// The seek mode is ignored and the target is read as a time, e.g. 00:01:30.5 becomes
			// 90500 ms; a malformed target throws NumberFormatException out of this method.
			int pos = parseTimeToMillis(target);
			Intent intent = new Intent();
			intent.setAction("net.dramezo.airplay.action.AIRPLAY_CONTROL");
			intent.putExtra("action", "seek");
			intent.putExtra("position", pos);
			context.sendBroadcast(intent);
		}
		return (Class<? extends AbstractState<?>>) state.getClass();
	}
	/**
	 * No track list exists, so previous and next keep the current state.
	 */
	static Class<? extends AbstractState<?>> previousStateClass(AbstractState state) {
		return (Class<? extends AbstractState<?>>) state.getClass();
	}
	static Class<? extends AbstractState<?>> nextStateClass(AbstractState state) {
		return (Class<? extends AbstractState<?>>) state.getClass();
	}
	private static int parseTimeToMillis(String value) {
		int partPos=0;
		int res = 0;
		float secFraction = 0;
		// Find out and strip off the fractional seconds
		if ((partPos = value.indexOf(".")) != -1) {
			secFraction = Float.parseFloat(value.substring(partPos));
			res += 1000 * secFraction;
			value = value.substring(0, partPos);
		}
		String[] parts = value.split(":");
		int multiplier = 1000;
		// Fields run right to left as seconds, minutes, hours: 01:02:03 gives 3000 + 120000 +
		// 3600000 = 3723000 ms, and a bare 45 gives 45000.
		for (int i=parts.length - 1; i >= 0; i--) {
			res += Integer.parseInt(parts[i]) * multiplier;
			multiplier *= 60;
		}
		return res;
	}
}
