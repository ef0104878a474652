/*
 * Builds and maintains the app's push notifications: a grouped summary that lists recent messages,
 * plus one child notification for each instruction message. handleMessage turns incoming data into
 * PushMessage objects, keeps them both in arrival order and grouped by type, and reposts
 * everything through showSummaryNotification. dismissNotification removes a message by instruction
 * key and reposts the rest quietly. The single instance holds the application context, the channel
 * id and a reused summary builder. peekInstance returns null until getInstance has created it.
 */
package ru.telrira.drugs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.telrira.drugs.receiver.InstructionAddedReceiver;

public class NotificationHelper {

    private static final String TAG = "d";
    /**
     * Created lazily by getInstance; peekInstance exposes it without creating it.
     */
    static NotificationHelper instance;
    /**
     * Every kept message in arrival order; it feeds the summary's count and inbox lines.
     */
    private ArrayList<PushMessage> messages;
    /**
     * The same messages keyed by PushMessage type code; the summary is cancelled when this map is
     * empty.
     */
    private HashMap<Integer, ArrayList<PushMessage>> messagesByType;
    private Context context;
    /**
     * Stays null below API 26, where no channel is created and NotificationCompat ignores the
     * channel id.
     */
    private String channelId;
    /**
     * Reused across reposts; its settings are overwritten on each showSummaryNotification call.
     */
    private NotificationCompat.Builder summaryBuilder;

    private NotificationHelper(Context context) {
        HashMap<String, HashMap<String, ArrayList<String>>> instructionMap = new HashMap<>();
        // Must run before summaryBuilder is created, because it assigns channelId.
        createNotificationChannel(context);

        this.context = context;
        messagesByType = new HashMap<>();
        messages = new ArrayList<>();
        summaryBuilder = new NotificationCompat.Builder(this.context, channelId);
    }

    // возвращает null, если инстанс еще не создан
    public static NotificationHelper peekInstance() {
        return instance;
    }

    /**
     * The first caller creates the instance, always from the application context, so an Activity
     * passed here is not retained.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Posts one child notification for an instruction message under id instructionsKey.hashCode(),
     * the same id dismissNotification cancels. The quiet branch below runs when the flag is false,
     * which is what showSummaryNotification passes for playSound=false. Then, on API 26+, only the
     * summary may alert, and on older versions the child gets no defaults or sound.
     */
    private void showInstructionNotification(PushMessage msg, boolean silent) {
        Intent actionIntent = new Intent();
        actionIntent.putExtra("drug_id", msg.drugId);
        actionIntent.putExtra("instructions_v1_key", msg.instructionsKey);
        actionIntent.setClass(context, InstructionAddedReceiver.class);
        actionIntent.setAction("action_on_click");

        // The content and delete intents share this request code but differ in action, so they
        // resolve to two separate PendingIntents.
        PendingIntent actionPendingIntent = PendingIntent
                .getBroadcast(this.context, msg.instructionsKey.hashCode(), actionIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent dismissIntent = createCancelIntent();
        dismissIntent.putExtra("drug_id", msg.drugId);
        dismissIntent.putExtra("instructions_v1_key", msg.instructionsKey);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context
                , channelId
        );
        builder.setSmallIcon(R.drawable.ic_new_instructions);
        builder.setGroup("cloud_messages");
        builder.setColor(0xff1a73e8);
        builder.setGroupSummary(false);
        builder.setContentIntent(actionPendingIntent);
        builder.setDeleteIntent(PendingIntent
                .getBroadcast(this.context, msg.instructionsKey.hashCode(), dismissIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                ));

        if (!silent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            } else {
                builder.setDefaults(0);
                builder.setSound(null);
            }
        }
        builder.setContentTitle(msg.getTitle());
        NotificationManagerCompat nc = NotificationManagerCompat.from(context);
        // Any earlier notification for this key is cancelled before it is posted again under the
        // same id.
        nc.cancel(msg.instructionsKey.hashCode());

        Person.Builder lbuilder = new Person.Builder();
        lbuilder.setName(msg.getTitle());
        Person person = lbuilder.build();

        NotificationCompat.MessagingStyle notificationStyle = new NotificationCompat.MessagingStyle(person);
        String conversationTitle = "Инструкция, которую Вы ждали";
        notificationStyle.setConversationTitle(conversationTitle);
        // The single message carries timestamp 0 rather than the current time.
        notificationStyle.addMessage(
                msg.getBody()
                , 0L, person);
        builder.setNumber(1);
        builder.setStyle(notificationStyle);

        nc.notify(msg.instructionsKey.hashCode(), builder.build());
    }

    /**
     * Delete intents reach the same receiver as clicks, told apart by the cancel action.
     */
    private Intent createCancelIntent() {
        Intent dismissIntent = new Intent();
        dismissIntent.setClass(context, InstructionAddedReceiver.class);
        dismissIntent.setAction("action_on_cancel");
        return dismissIntent;
    }


    /**
     * Called once from the constructor; on API 26+ it sets channelId and registers the
     * high-importance channel. Registering a channel id that already exists does not create a
     * second channel.
     */
    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        int importance = NotificationManager.IMPORTANCE_HIGH;
        channelId = "new_instructions_channel";
        NotificationChannel channel = new NotificationChannel(channelId
                , "Уведомление о новых инструкциях"
                , importance
        );
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Same as showInstructionNotification, but every id and request code hashes instructionsKey +
     * "_pdf". This keeps a PDF notice and a text notice for one key apart. Its intents also carry
     * message_id, so InstructionAddedReceiver reports it as a PDF.
     */
    private void showPdfInstructionNotification(PushMessage msg, boolean silent) {
        Intent actionIntent = new Intent();
        actionIntent.putExtra("drug_id", msg.drugId);
        actionIntent.putExtra("instructions_v1_key", msg.instructionsKey);
        actionIntent.setClass(context, InstructionAddedReceiver.class);
        actionIntent.setAction("action_on_click");

        actionIntent.putExtra("message_id", msg.messageId);

        PendingIntent actionPendingIntent = PendingIntent
                .getBroadcast(this.context, (msg.instructionsKey + "_pdf").hashCode(), actionIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent dismissIntent = createCancelIntent();
        dismissIntent.putExtra("drug_id", msg.drugId);
        dismissIntent.putExtra("instructions_v1_key", msg.instructionsKey);
        dismissIntent.putExtra("message_id", msg.messageId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context
                , channelId
        );
        builder.setSmallIcon(R.drawable.ic_new_instructions);
        builder.setGroup("cloud_messages");
        builder.setColor(Color.RED);
        builder.setGroupSummary(false);
        builder.setContentIntent(actionPendingIntent);
        builder.setDeleteIntent(PendingIntent
                .getBroadcast(this.context, (msg.instructionsKey + "_pdf").hashCode(), dismissIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                ));

        if (!silent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            } else {
                builder.setDefaults(0);
                builder.setSound(null);
            }
        }
        builder.setContentTitle(msg.getTitle());
        NotificationManagerCompat nc = NotificationManagerCompat.from(context);
        nc.cancel((msg.instructionsKey + "_pdf").hashCode());

        Person.Builder lbuilder = new Person.Builder();
        lbuilder.setName(msg.getTitle());
        Person person = lbuilder.build();

        NotificationCompat.MessagingStyle notificationStyle = new NotificationCompat.MessagingStyle(person);
        String conversationTitle = "PDF-инструкция, которую Вы ждали";
        notificationStyle.setConversationTitle(conversationTitle);
        notificationStyle.addMessage(
                msg.getBody()
                , 0L, person);
        builder.setNumber(1);
        builder.setStyle(notificationStyle);

        nc.notify((msg.instructionsKey + "_pdf").hashCode(), builder.build());
    }

    /**
     * Removes at most one matching instruction message from each type list and one from the flat
     * list. It cancels both the text id and the PDF child id for the key whether or not anything
     * matched. The summary is reposted quietly only if something was removed.
     */
    public synchronized void dismissNotification(String instructionsKey) {
        ArrayList<Integer> toRemove = new ArrayList<>();
        boolean wasChanged = false;
        for (Map.Entry<Integer, ArrayList<PushMessage>> set : messagesByType.entrySet()) {
            ArrayList<PushMessage> list = set.getValue();
            for (PushMessage msg : list) {
                if (PushMessage.TYPE_INSTRUCTION_ADDED.equals(msg.getType())
                        || PushMessage.TYPE_PDF_INSTRUCTION_ADDED
                        .equals(msg.getType())) {
                    if (msg.instructionsKey.equals(instructionsKey)) {
                        // Removing inside the for-each works only because the loop breaks right
                        // after; iterating further would throw ConcurrentModificationException.
                        list.remove(msg);
                        wasChanged = true;
                        if (list.size() == 0) {
                            // Emptied type lists are dropped after the outer loop, because
                            // removing from messagesByType while iterating its entrySet would
                            // throw.
                            toRemove.add(set.getKey());
                        }
                        break;
                    }
                }
            }
        }
        for (Integer key : toRemove) {
            messagesByType.remove(key);
        }
        for(PushMessage item : this.messages) {
            if (PushMessage.TYPE_INSTRUCTION_ADDED.equals(item.getType())
                    || PushMessage.TYPE_PDF_INSTRUCTION_ADDED
                    .equals(item.getType())) {
                if (item.instructionsKey.equals(instructionsKey)) {
                    // The same remove-then-break pattern applies to the flat list.
                    this.messages.remove(item);
                    wasChanged = true;
                    break;
                }
            }
        }
        NotificationManagerCompat nc = NotificationManagerCompat.from(context);
        nc.cancel(instructionsKey.hashCode());
        nc.cancel((instructionsKey + "_pdf").hashCode());
        // If no type list remains, showSummaryNotification cancels the summary instead of
        // reposting it.
        if (wasChanged) {
            showSummaryNotification(false);
        }
    }

    /**
     * Turns raw message data into a PushMessage and drops it if its type is unknown or if it is a
     * version notice not newer than this build. Otherwise it stores the message and reposts all
     * notifications with sound.
     */
    public void handleMessage(Map<String, String> data) {
        if (data == null) {
            Log.d(TAG, "invalid notification data");
            return;
        }

        PushMessage msg = new PushMessage(context, data);
        if (PushMessage.TYPE_DEFAULT.equals(msg.getType())) {
            Log.e(TAG, "fb11 unknown message type " + msg.messageId);
            return;
        }
        if (PushMessage.TYPE_VERSION_INFO.equals(msg.getType())) {
            // Example: a version_info message with version_code "32000442" passes. One with
            // "32000441", or with no parseable code (versionCode stays -1), returns here.
            int vcode = 32000441;
            if (vcode >= msg.versionCode) {
                return;
            }
        }

        // The get-or-create below guarantees a list for this type; the second put only re-inserts
        // the same list.
        ArrayList<PushMessage> typeMessages = null;
        if (messagesByType.containsKey(msg.getType())) {
            typeMessages = messagesByType.get(msg.getType());
        } else {
            typeMessages = new ArrayList<>();
            messagesByType.put(msg.getType(), typeMessages);
        }

        messagesByType.put(msg.getType(), typeMessages);
        typeMessages.add(msg);
        // The message goes into both collections, and dismissNotification removes it from both.
        this.messages.add(msg);
        showSummaryNotification(true);
    }

    /**
     * Rebuilds the whole notification set. It cancels summary id 1 when nothing is stored;
     * otherwise it posts the summary and then every stored instruction child again. With playSound
     * true the summary uses default sound, vibration and lights with GROUP_ALERT_ALL. With false
     * the summary is silent and, on API 26+, set to GROUP_ALERT_CHILDREN.
     */
    void showSummaryNotification(boolean playSound) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every summary shares one PendingIntent to
        // MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context
                , 0
                , resultIntent
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        if (messagesByType.size() == 0) {
            NotificationManagerCompat nc = NotificationManagerCompat.from(this.context);
            nc.cancel(1);
            return;
        }
        summaryBuilder.setSmallIcon(R.drawable.ic_new_instructions);
        summaryBuilder.setContentTitle("Справочник лекарств");
        summaryBuilder.setGroupSummary(true);
        summaryBuilder.setColor(0xff1a73e8);
        summaryBuilder.setGroup("cloud_messages");
        summaryBuilder.setContentIntent(resultPendingIntent);
        // A two-entry pattern of zero lengths, so the summary vibrates for no time.
        summaryBuilder.setVibrate(new long[]{0, 0});
        summaryBuilder.setLights(0xff1a73e8, 1000, 1000);
        summaryBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        if (playSound) {
            summaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            summaryBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL);
        } else {
            summaryBuilder.setDefaults(0);
            summaryBuilder.setSound(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                summaryBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            }
        }
        // Counts every stored message, including types that get no child notification.
        summaryBuilder.setNumber(messages.size());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle("Справочник лекарств");
        int maxSize = Math.min(7, messages.size());
        ArrayList<String> inboxText = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            inboxText.add(messages.get(i).getTitle() + ": " + messages.get(i).getBody());
            if (inboxText.size() > maxSize) {
                inboxText.remove(0);
            }
        }
        for (int i = 0; i < inboxText.size(); i++) {
            inboxStyle.addLine(inboxText.get(i));
        }
        summaryBuilder.setContentText("Новые инструкции");
        inboxStyle.setSummaryText("Новые инструкции");
        summaryBuilder.setStyle(inboxStyle);
        NotificationManagerCompat nc = NotificationManagerCompat.from(this.context);
        // Fixed id 1 is the same id the empty case cancels.
        nc.notify(1, summaryBuilder.build());
        for (Map.Entry<Integer, ArrayList<PushMessage>> set : messagesByType.entrySet()) {
            ArrayList<PushMessage> list = set.getValue();
            for (PushMessage msg : list) {
                // Only the two instruction types get child notifications; version and service
                // messages appear only as inbox lines in the summary.
                if (PushMessage.TYPE_INSTRUCTION_ADDED.equals(msg.getType())) {
                    showInstructionNotification(msg, playSound);
                } else if (PushMessage.TYPE_PDF_INSTRUCTION_ADDED
                        .equals(msg.getType())) {
                    showPdfInstructionNotification(msg, playSound);
                } else {
                    Log.e(TAG, "fb11 invalid code " + msg.getType());
                }
            }
        }
    }
}
