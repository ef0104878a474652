/*
 * Tells the push manager whether the device has a network. isConnected checks the active network,
 * and updateConnectionState passes that result to setNetworkOnline, both when called directly and
 * from onReceive. getIntentFilter supplies the connectivity-change filter to register this
 * receiver with.
 */
package ru.telrira.drugs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.telrira.drugs.App;

public class ConnectivityReceiver extends BroadcastReceiver {

    public static boolean isConnected( Context context ) {
        ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        // Stays false when the service is missing or there is no active network, and a network
        // that is still connecting counts as online.
        boolean connected = false;
        if ( cm != null ) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }

        return connected;
    }

    public static void updateConnectionState( Context context ) {
        boolean connected = isConnected( context );

        App.instance.get().pushManager.setNetworkOnline( connected );
    }

    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        return intentFilter;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        updateConnectionState( context );
    }
}
