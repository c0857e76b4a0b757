package net.dramezo.explorer.upnp;

import java.net.URI;

import org.fourthline.cling.support.avtransport.impl.state.AbstractState;
import org.fourthline.cling.support.avtransport.impl.state.NoMediaPresent;

/**
 * This is the initial state of TransportStateMachine.
 */
public class IdleState extends NoMediaPresent {
	@Override
	public void onEntry() {
		super.onEntry();
		MediaRendererDevice device =  MediaRendererDevice.getInstance();
		// Registering the transport here lets player reports update it.
		if (device != null) device.setCurrentTransport(getTransport());
	}
	protected IdleState() {
		super(null);
	}
	@Override
    public Class<? extends AbstractState> setTransportURI(URI uri, String metaData) {
        return StateTransitions.startUriPlayback(this, uri,metaData);
	}

}
