/*
 * Disconnects the existing SubscriptionManager when the app is updated in place. Other actions are
 * ignored, a missing manager is only logged, and any exception is printed rather than propagated.
 */
package ru.telrira.drugs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.telrira.drugs.support.SubscriptionManager;

public class PackageBroadcastReceiver
    extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d("PkgBroadcastReceiver", "Subscriptions onReceive intent - " + intent + "; action - "
                + intent.getAction());
		try {
			// Checking for null first keeps a broadcast without an action from throwing.
			if (intent.getAction() != null && intent.getAction()
					.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                if (SubscriptionManager.getInstance() != null) {
                    Log.d("PkgBroadcastReceiver", "Subscriptions ok");
                    SubscriptionManager.getInstance().disconnect();
                } else {
                    Log.d("PkgBroadcastReceiver", "Subscriptions not ok");
                }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
