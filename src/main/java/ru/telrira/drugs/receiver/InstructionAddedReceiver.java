package ru.telrira.drugs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.telrira.drugs.App;
import ru.telrira.drugs.MainActivity;
import ru.telrira.drugs.NotificationHelper;

public class InstructionAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, including cancel, skips the launch, but the block below still runs
        // whenever a drug_id extra is present.
        if ("action_on_click".equals(intent.getAction())) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            // A receiver's context is not an Activity, so starting one from here needs a new task.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("drug_id", intent.getStringExtra("drug_id"));
            context.startActivity(launchIntent);
        } else if ("action_on_cancel".equals(intent.getAction())) {
            // cancelling the notification needs no extra handling
        }

        // Dismissal and reporting depend on drug_id being non-empty, yet both use the
        // instructions_v1_key extra.
        if (!TextUtils.isEmpty(intent.getStringExtra("drug_id"))) {
            NotificationHelper.peekInstance().dismissNotification(intent.getStringExtra("instructions_v1_key"));
            App.instance.get().pushManager.queueReportAddingInstruction(intent.getStringExtra("instructions_v1_key"));
        }
    }
}
