package com.weldalia.tcpp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldalia.tcpp.helpers.Utils;
import com.weldalia.tcpp.interfaces.IHasInternetConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for connectivity changes; tells every subscriber whether the device is connected.
 * The subscribers are static, so each registered receiver tells all of them.
 */
public class InternetConnectionStateChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so a subscriber stays listed beyond any receiver instance until it unsubscribes.
     */
    private static final List<IHasInternetConnection> subscribers = new ArrayList<>();

    public static void subscribe(IHasInternetConnection subscriber) {
        // A second subscribe of the same object is ignored, so each is told once.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public static void unsubscribe(IHasInternetConnection subscriber) {
        subscribers.remove(subscriber);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read afresh from ConnectivityManager rather than from the intent.
        boolean connected = Utils.checkInternetConnection(context);
        // A copy, so a subscriber may unsubscribe while being told.
        for (IHasInternetConnection subscriber : new ArrayList<>(subscribers)) {
            subscriber.hasConnection(connected);
        }
    }
}
