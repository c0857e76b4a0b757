/*
 * Initial no-media state: on entry it hands its transport to the renderer device so player reports
 * can update it, and setting a transport URI starts playback and moves to PlayingState.
 */
package net.dramezo.explorer.upnp;

import java.net.URI;

import org.jupnp.support.avtransport.impl.state.AbstractState;
import org.jupnp.support.avtransport.impl.state.NoMediaPresent;
import org.jupnp.support.model.AVTransport;

public class IdleState extends NoMediaPresent<AVTransport> {
	@Override
	public void onEntry() {
		super.onEntry();
		MediaRendererDevice device =  MediaRendererDevice.getInstance();
		if (device != null) device.setCurrentTransport(getTransport());
	}
	public IdleState(AVTransport transport) {
		super(transport);
	}
	@Override
    public Class<? extends AbstractState<?>> setTransportURI(URI uri, String metaData) {
        return StateTransitions.startUriPlayback(this, uri,metaData);
	}

}
