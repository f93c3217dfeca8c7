package com.weldalia.tcpp.interfaces;

/**
 * Told by InternetConnectionStateChangeReceiver whenever the connectivity changes.
 */
public interface IHasInternetConnection {

    /**
     * Called once per broadcast for each subscriber, with the state read at that moment.
     */
    void hasConnection(boolean connected);
}
