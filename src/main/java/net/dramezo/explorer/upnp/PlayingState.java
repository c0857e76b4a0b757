/*
 * State entered once media is set: each AVTransport action is forwarded to StateTransitions, which
 * signals the player and updates the transport; stop leads back to IdleState, while play, pause,
 * seek and a new URI keep PlayingState.
 */
package net.dramezo.explorer.upnp;

import java.net.URI;

import org.jupnp.support.avtransport.impl.state.AbstractState;
import org.jupnp.support.avtransport.impl.state.Playing;
import org.jupnp.support.model.AVTransport;
import org.jupnp.support.model.SeekMode;

public class PlayingState extends Playing<AVTransport> {
	public PlayingState(AVTransport transport) {
		super(transport);
	}
	/**
	 * Empty on purpose so entering this state runs no superclass entry logic; the transition
	 * helpers have already set the transport state.
	 */
	@Override
	public void onEntry() {
	}
	@Override
	public Class<? extends AbstractState<?>> next() {
		return StateTransitions.nextStateClass(this);
	}	
	@Override
	public Class<? extends AbstractState<?>> pause() {
        return StateTransitions.pauseTransport(this);
	}
	@Override
    public Class<? extends AbstractState<?>> play(String speed) {
        return StateTransitions.playTransport(this);
	}
	@Override
	public Class<? extends AbstractState<?>> previous() {
		return StateTransitions.previousStateClass(this);
	}
	@Override
	public Class<? extends AbstractState<?>> seek(SeekMode newMode, String target) {
        return StateTransitions.seekTransport(this, newMode, target);
	}
	@Override
    public Class<? extends AbstractState<?>> setTransportURI(URI uri, String metaData) {
        return StateTransitions.startUriPlayback(this, uri, metaData);
	}
	@Override
	public Class<? extends AbstractState<?>> stop() {
        return StateTransitions.stopTransport(this);
 	}
}
