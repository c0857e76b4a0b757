/*
 * Lists the two states the jupnp AVTransport state machine may switch between.
 */
package net.dramezo.explorer.upnp;

import org.jupnp.support.avtransport.impl.AVTransportStateMachine;

@org.jupnp.util.statemachine.States({IdleState.class, PlayingState.class})
interface TransportStateMachine extends AVTransportStateMachine {
}
