package ru.telrira.drugs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.f_2;
import com.google.firebase.firestore.k;
import com.google.firebase.firestore.l;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.b_2;

import java.util.HashMap;
import java.util.Map;

import ru.telrira.drugs.support.StatsHelper;

public class FbMessagingService extends FirebaseMessagingService {

    /**
     * Does nothing until a token is saved, since getString gives "" for a missing key. The token
     * is written under several keys. Any exception is only logged, so App.onCreate never fails
     * here.
     */
    public static void registerToken() {
        try {
            String messagingToken = PrefsManager.getInstance().getString("fb_messaging_token");
            if (messagingToken != null && !messagingToken.isEmpty()) {
                Map<String, Object> tokenTimestamp = new HashMap<>();
                tokenTimestamp.put("timestamp", k.b());
                l.h().a("notification_tokens_all").a(messagingToken)
                        .a(tokenTimestamp);
                l.h().a("notification_tokens_anonymous").a(messagingToken)
                        .a(tokenTimestamp);

                f_2.c().a().a("notification_tokens").a("anonymous").a(messagingToken).a(Boolean.valueOf(true));
                f_2.c().a().a("notification_tokens").a("all").a(messagingToken).a(Boolean.valueOf(true));

                f_2.c().a()
                        .a("notification_tokens")
                        .a("info")
                        .a(messagingToken)
                        .a(StatsHelper.buildStatInfo(false));

                f_2.c().a()
                        .a("notification_tokens")
                        .a("total")
                        .a(messagingToken)
                        .a(StatsHelper.buildStatInfo(false));

            }

        } catch (Exception ex) {
            Log.e("FbMessaging", "fb11 " + ex.getMessage());
        }
    }

    /**
     * Instruction-added messages only update the instruction map through pushManager and post no
     * notification. All other data goes to NotificationHelper. App.instance must already hold the
     * running App.
     */
    @Override
    public void a(b_2 message) {
        // СПЕЦИАЛЬНЫЙ СЛУЧАЙ
        if (message.f().containsKey("message_id") && (
                message.f().get("message_id").equals("instruction_added")
                        || message.f().get("message_id").equals("pdf_instruction_added")
        )) {
            // просто обновим список инструкций
            App.instance.get().pushManager.updateInstructionMap(message.f());
        } else {
            NotificationHelper.getInstance(getApplicationContext()).handleMessage(message.f());
        }
    }

    @Override
    public void b(String s) {
        super.b(s);

        // Saved before registerToken is posted, because it reads the token back from preferences.
        // apply() makes the new value readable in memory at once.
        PrefsManager.getInstance().putString2("fb_messaging_token", s);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                registerToken();
            }
        });
    }

}
