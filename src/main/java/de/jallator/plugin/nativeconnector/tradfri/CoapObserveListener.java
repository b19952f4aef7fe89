package de.jallator.plugin.nativeconnector.tradfri;

import org.eclipse.californium.core.CoapResponse;

/**
 * Receives the notifications of one observed gateway resource.
 */
public interface CoapObserveListener {

    /**
     * Called for the first answer and for each later notification.
     */
    void onCoapNotification(CoapResponse response);

    /**
     * Called when observing fails.
     */
    void onCoapError();
}
