package net.dramezo.explorer.upnp;

import org.fourthline.cling.support.avtransport.impl.AVTransportStateMachine;

/**
 * This lists the states the AVTransport state machine can move between. AVTransportService is
 * built with it and IdleState.
 */
@d8.d_2({IdleState.class, PlayingState.class})
interface TransportStateMachine extends AVTransportStateMachine {
}
