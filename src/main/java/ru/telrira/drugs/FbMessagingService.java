/*
 * Handles Firebase Cloud Messaging callbacks and publishes the device token to the backend. A new
 * token is saved to preferences, and then registerToken runs on the main thread. It writes the
 * token to two Firestore collections and four Realtime Database paths. Incoming messages are
 * routed by message_id either to the drug repository or straight to NotificationHelper.
 */
package ru.telrira.drugs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import ru.telrira.drugs.support.AnalyticsLogger;

public class FbMessagingService extends FirebaseMessagingService {

    /**
     * Reads the token saved by onNewToken; PrefsManager.getString yields "" when none was stored,
     * so before the first token arrives this does nothing. The writes are fire-and-forget: their
     * results are not observed, and only exceptions thrown synchronously reach the catch below.
     */
    public static void registerToken() {
        try {
            String messagingToken = PrefsManager.getInstance().getString("fb_messaging_token");
            if (messagingToken != null && !messagingToken.isEmpty()) {
                Map<String, Object> tokenTimestamp = new HashMap<>();
                // The timestamp is filled in by the server, not by the device clock.
                tokenTimestamp.put("timestamp", FieldValue.serverTimestamp());
                FirebaseFirestore.getInstance().collection("notification_tokens_all").document(messagingToken)
                        .set(tokenTimestamp);
                FirebaseFirestore.getInstance().collection("notification_tokens_anonymous").document(messagingToken)
                        .set(tokenTimestamp);

                FirebaseDatabase.getInstance().getReference().child("notification_tokens").child("anonymous").child(messagingToken).setValue(Boolean.valueOf(true));
                FirebaseDatabase.getInstance().getReference().child("notification_tokens").child("all").child(messagingToken).setValue(Boolean.valueOf(true));

                // The info and total entries both store the same buildStatInfo(false) value under
                // the token.
                FirebaseDatabase.getInstance().getReference()
                        .child("notification_tokens")
                        .child("info")
                        .child(messagingToken)
                        .setValue(AnalyticsLogger.buildStatInfo(false));

                FirebaseDatabase.getInstance().getReference()
                        .child("notification_tokens")
                        .child("total")
                        .child(messagingToken)
                        .setValue(AnalyticsLogger.buildStatInfo(false));

            }

        } catch (Exception ex) {
            Log.e("FbMessaging", "fb11 " + ex.getMessage());
        }
    }

    /**
     * Instruction-added messages go through pushManager, which adds the drug and form names from
     * the database before handing them to NotificationHelper. All other data goes to
     * NotificationHelper directly. App.instance must already hold the running App.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // СПЕЦИАЛЬНЫЙ СЛУЧАЙ
        if (message.getData().containsKey("message_id") && (
                message.getData().get("message_id").equals("instruction_added")
                        || message.getData().get("message_id").equals("pdf_instruction_added")
        )) {
            // просто обновим список инструкций
            App.instance.get().pushManager.updateInstructionMap(message.getData());
        } else {
            NotificationHelper.getInstance(getApplicationContext()).handleMessage(message.getData());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // apply() updates the in-memory preferences at once, so registerToken below reads the new
        // token even if the disk write is still pending.
        PrefsManager.getInstance().putString2("fb_messaging_token", s);
        // onNewToken is not called on the main thread, so the registration is handed to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                registerToken();
            }
        });
    }

}
