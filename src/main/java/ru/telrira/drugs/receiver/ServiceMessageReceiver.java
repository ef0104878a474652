/*
 * Opens the main screen when a notification click arrives, and does nothing for cancel or any
 * other action.
 */
package ru.telrira.drugs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.telrira.drugs.MainActivity;

public class ServiceMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("action_on_click".equals(intent.getAction())) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity, and starting an
            // activity from it without this flag fails.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } else if ("action_on_cancel".equals(intent.getAction())) {
            // cancelling the notification needs no extra handling
        }
    }
}
