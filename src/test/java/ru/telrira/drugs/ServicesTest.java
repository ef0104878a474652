/*
 * Runs the app's push, download and purchase paths under Robolectric and checks what they leave
 * behind: notifications on the shadow NotificationManager, activities started on the app, entries
 * in DrugRepository's report queues, files in the external files directory and
 * SubscriptionManager's state. Each test first goes through startApp, which rebinds
 * NotificationHelper to the current App, registers the Recorder on the repository and waits for
 * its worker. Messages reach the code through deliver, which builds FbMessagingService with an
 * intent, and notice taps and dismissals go through fire. Results that come later are polled with
 * TestSupport.await, which keeps running the main looper meanwhile.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telrira.drugs.TestSupport.await;
import static ru.telrira.drugs.TestSupport.idle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.support.SubscriptionManager;

/**
 * The app's own services as App starts them, over the stand-ins in stubs/: push messages and the
 * token through FbMessagingService as the host delivers them, PDF files through pushManager,
 * purchases through SubscriptionManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** Paracetamol tablets in the sample data; its instruction document has a PDF. */
    private static final String KEY = "068d50120c4c4e1b53566fb855052f6235572917";

    private App app;
    private DrugRepository repository;
    /**
     * A new Recorder for each test, since JUnit makes a new ServicesTest instance per test method;
     * its fields start null, so the awaits on downloaded and failed wait for this test's own
     * callbacks.
     */
    private final TestSupport.Recorder recorder = new TestSupport.Recorder();

    @Before
    public void startApp() {
        app = App.instance.get();
        // one helper a process, as on a device: the one an earlier test's App made is dropped
        NotificationHelper.instance = null;
        // Builds the helper anew against this test's App, so the notices posted below go through a
        // helper bound to it.
        NotificationHelper.getInstance(app);
        repository = app.pushManager;
        repository.addListener(recorder);
        // Each test begins only after the repository's ready flag is set; await polls it for up to
        // 20 s while running the main looper.
        await("worker ready", () -> repository.ready);
    }

    /**
     * Queues KEY in reportingInstructions, delivers an instruction_added message and checks both
     * ways out of the notice. The tap (contentIntent) starts MainActivity with the drug's id,
     * cancels the notice and takes KEY off the queue. The dismissal (deleteIntent) starts nothing
     * and also empties the queue. The notice's id is KEY.hashCode(), and the test computes it the
     * same way to find it.
     */
    @Test
    public void instructionAddedMessageNotifiesTapOpensDrugDismissQueuesReport() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        repository.sendReportAddingInstruction(KEY);
        deliver(messageIntent());
        await("notification", () -> shadowOf(manager).getNotification(KEY.hashCode()) != null);
        // the names come from the database
        CharSequence[] lines = shadowOf(manager).getNotification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Notice 1 holds an inbox-style list of text lines, and its first line is the drug's name
        // and form for KEY.
        assertEquals("Парацетамол: таблетки 500 мг", lines[0].toString());
        Notification notification = shadowOf(manager).getNotification(KEY.hashCode());

        fire(notification.contentIntent);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The extra is the drug's string id, not the instruction key the message carried, so the
        // key has been turned into the drug's id by the time the activity starts.
        assertEquals("paracetamol-volgafarm", started.getStringExtra("drug_id"));
        assertNull(shadowOf(manager).getNotification(KEY.hashCode()));
        assertFalse(repository.reportingInstructions.contains(KEY));

        // dismissed, the notice opens nothing but its report is queued too
        repository.sendReportAddingInstruction(KEY);
        deliver(messageIntent());
        await("notification again", () -> shadowOf(manager).getNotification(KEY.hashCode()) != null);
        fire(shadowOf(manager).getNotification(KEY.hashCode()).deleteIntent);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(manager).getNotification(KEY.hashCode()));
        // With its one notice gone, the list notice 1 is cancelled as well.
        assertNull(shadowOf(manager).getNotification(1));
        assertFalse(repository.reportingInstructions.contains(KEY));
    }

    /**
     * With KEY in both queues, a pdf_instruction_added message posts its notice under (KEY +
     * "_pdf").hashCode() and none under KEY.hashCode(). Dismissing it removes KEY from
     * reportingPdfs only, so the instruction report stays queued.
     */
    @Test
    public void pdfNoticeIsReportedAsPdf() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        repository.sendReportAddingInstruction(KEY);
        repository.sendReportAddingPdf(KEY);
        Intent intent = messageIntent();
        // Replaces the message_id that messageIntent set, while instructions_v1_key stays KEY.
        intent.putExtra("message_id", "pdf_instruction_added");
        deliver(intent);
        int id = (KEY + "_pdf").hashCode();
        await("PDF notification", () -> shadowOf(manager).getNotification(id) != null);
        assertNull(shadowOf(manager).getNotification(KEY.hashCode()));
        fire(shadowOf(manager).getNotification(id).deleteIntent);
        assertNull(shadowOf(manager).getNotification(id));
        assertFalse(repository.reportingPdfs.contains(KEY));
        assertTrue(repository.reportingInstructions.contains(KEY));
    }

    /**
     * Sends the same version_info intent twice. With version_code 32000441 nothing is posted; with
     * 32000500, sent wrapped in double quotes, notice 1 appears.
     */
    @Test
    public void versionNoticeOnlyForANewerVersion() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        intent.putExtra("message_id", "version_info");
        intent.putExtra("whats_new_en", "");
        intent.putExtra("message_en", "Исправлены ошибки");
        intent.putExtra("version_code", "32000441");
        deliver(intent);
        // The check right after relies on the service having posted its notice, if any, by the
        // time idle(0) has run the main looper's due work.
        idle(0);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // putExtra replaces the earlier version_code on the same intent; the other extras are sent
        // again unchanged.
        intent.putExtra("version_code", "\"32000500\"");
        deliver(intent);
        idle(0);
        CharSequence[] lines = shadowOf(manager).getNotification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The line is the new_version_available string, then ": ", then message_en.
        assertEquals(app.getString(R.string.new_version_available) + ": Исправлены ошибки", lines[0].toString());
    }

    @Test
    public void newTokenIsSavedAndWritten() {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN);
        intent.putExtra("token", "token-1");
        deliver(intent);
        idle(0);
        assertEquals("token-1", PrefsManager.getInstance().getString("fb_messaging_token"));
        assertTrue(FirebaseFirestore.getInstance().collection("notification_tokens_all")
                .document("token-1").get().getResult().exists());
    }

    /**
     * Downloads the PDF for KEY and checks that it lands in the "files" external directory as
     * <md5>.pdf beside <key>.info, with the last progress callback at 100. A second PdfFile for
     * the same key with another md5 ends in onPdfDownloadFailed carrying that object.
     */
    @Test
    public void pdfDownloadWritesTheFileAndItsInfoAndAMissingFileFails() {
        File dir = app.getExternalFilesDir("files");
        PdfFile pdf = pdf(KEY, "e5de1df6bba2576f5f7bb605b85de3da");
        repository.downloadPdf(pdf);
        // recorder.downloaded is set by onPdfDownloadSuccess, while the progress list keeps every
        // value reported before it.
        await("download", () -> recorder.downloaded != null);
        // progress in percent, up to 100
        assertEquals(100, recorder.progress.get(recorder.progress.size() - 1).intValue());
        assertTrue(recorder.downloaded.isLocalFileExists);
        assertTrue(new File(dir, pdf.md5 + ".pdf").isFile());
        assertTrue(new File(dir, KEY + ".info").isFile());

        // a file the bucket does not hold fails
        repository.downloadPdf(pdf(KEY, "00000000000000000000000000000000"));
        // downloaded still holds the first file, so only failed tells the second call's outcome.
        await("missing file", () -> recorder.failed != null);
        assertEquals("00000000000000000000000000000000", recorder.failed.md5);
    }

    /**
     * Adds an in-app purchase whose signature SubscriptionManager's check rejects, then
     * reconnects. Each time the listener hears of a change, yet hasPurchase and isOrderIdMatched
     * stay false.
     */
    @Test
    public void unverifiedPurchaseStaysLocked() throws Exception {
        SubscriptionManager manager = SubscriptionManager.getInstance();
        Subscriber subscriber = new Subscriber();
        manager.addListener(subscriber);
        // Runs the main looper's pending work first, so the count below starts from the purchase.
        idle(0);

        // a purchase whose signature fails the key check is not taken
        subscriber.changes = 0;
        // addPurchase stores the purchase and posts onPurchasesUpdated(OK, [purchase]) to each
        // connected client. The manager's listener hears a change, but the manager takes no
        // purchase.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, new Purchase(
                "{\"orderId\":\"GPA.0000-0000-0000-00000\",\"productId\":\"lifetime_2019.11\",\"purchaseState\":0}",
                "c2lnbmF0dXJl"));
        idle(0);
        assertTrue(subscriber.changes > 0);
        assertFalse(manager.hasPurchase());
        assertEquals("", manager.getActiveSku());
        assertFalse(manager.isOrderIdMatched());

        // nor when the purchases are read again on a new connection
        subscriber.changes = 0;
        // The stored purchase stays in BillingClient's static in-app list across disconnect, so
        // the read on the new connection finds it again.
        manager.disconnect();
        manager.querySkus();
        idle(0);
        assertTrue(subscriber.changes > 0);
        assertFalse(manager.hasPurchase());
    }

    /**
     * Builds a messaging event with message_id instruction_added and the instruction key in
     * instructions_v1_key; callers replace message_id for other message kinds.
     */
    private static Intent messageIntent() {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        intent.putExtra("message_id", "instruction_added");
        intent.putExtra("instructions_v1_key", KEY);
        return intent;
    }

    /** Hands the intent to FbMessagingService as the messaging host does. */
    private static void deliver(Intent intent) {
        // create() then startCommand(flags 0, startId 1) hands the intent to onStartCommand; each
        // call builds a new service instance.
        Robolectric.buildService(FbMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Delivers a notice's broadcast PendingIntent to the receiver it names, as the system does
     * (Robolectric delivers explicit broadcasts only to receivers with a matching filter).
     */
    private void fire(PendingIntent pending) throws Exception {
        assertTrue(shadowOf(pending).isBroadcast());
        Intent intent = shadowOf(pending).getSavedIntent();
        // The receiver is made through its no-argument constructor and called directly with the
        // app as context, so the saved intent must name an explicit component.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
        receiver.onReceive(app, intent);
        // Runs what onReceive posted to the main looper before the caller's checks.
        idle(0);
    }

    private static PdfFile pdf(String key, String md5) {
        PdfFile pdf = new PdfFile();
        pdf.key = key;
        pdf.md5 = md5;
        // The JSON is built by concatenation without escaping, so key and md5 must hold no quote
        // or backslash.
        pdf.json = "{\"key\": \"" + key + "\", \"md5\": \"" + md5 + "\"}";
        return pdf;
    }

    /**
     * Counts onPurchasesChanged calls. The unverified-purchase test resets changes to 0 before
     * each step and expects it above 0 after.
     */
    private static class Subscriber implements SubscriptionManager.SubscriptionListener {
        int changes;

        public void onSkuDetails(int responseCode, List<SkuDetails> skuDetails) { }
        public void onPurchasesChanged() { changes++; }
    }
}
