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
        // whenever an instructions_v1_key extra is present.
        if ("action_on_click".equals(intent.getAction())) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            // A receiver's context is not an Activity, so starting one from here needs a new task.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("drug_id", intent.getStringExtra("drug_id"));
            context.startActivity(launchIntent);
        } else if ("action_on_cancel".equals(intent.getAction())) {
            // cancelling the notification needs no extra handling
        }

        // A PDF notice (its intents carry message_id) is reported as a PDF.
        if (!TextUtils.isEmpty(intent.getStringExtra("instructions_v1_key"))) {
            NotificationHelper.peekInstance().dismissNotification(intent.getStringExtra("instructions_v1_key"));
            if ("pdf_instruction_added".equals(intent.getStringExtra("message_id"))) {
                App.instance.get().pushManager.queueReportAddingPdf(intent.getStringExtra("instructions_v1_key"));
            } else {
                App.instance.get().pushManager.queueReportAddingInstruction(intent.getStringExtra("instructions_v1_key"));
            }
        }
    }
}
