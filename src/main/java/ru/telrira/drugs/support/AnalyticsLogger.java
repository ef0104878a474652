/*
 * Builds snapshots of device and subscription details (StatInfo) and writes them as analytics
 * records to Firebase Realtime Database; the instruction reports also register the messaging token
 * in Firestore. Each database path is chained from child segments, and caller-supplied segments
 * pass through sanitizeKey. Subscription and ad events end in a fresh push() id, so every call
 * adds a new node. Instruction reports instead end in a per-install key kept in PrefsManager under
 * "instructions_log_key", which is created on first use, so repeated reports for the same
 * instruction and drug overwrite one node.
 */
package ru.telrira.drugs.support;

import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.model.StatInfo;

public class AnalyticsLogger {

    /**
     * Formats the current local time with both the short and the long zone name appended.
     */
    public static String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        String ret = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z zzzzz", Locale.ENGLISH);
            ret = sdf.format(cal.getTime());
        } catch (Exception e) {
            // The fallback gives only the full date, without the time of day.
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.ENGLISH);
            ret = df.format(cal.getTime());
        }
        return ret;
    }


    /**
     * plan is the active SKU when a purchase exists and "free" otherwise; isAutoRenewEnabled
     * simply mirrors hasPurchase. The token and the device, OS and locale fields are read fresh on
     * every call.
     */
    public static StatInfo buildStatInfo( boolean withTime ) {
        String plan = SubscriptionManager.getInstance().hasPurchase() ? TextUtils.isEmpty( SubscriptionManager.getInstance().getActiveSku() ) ? SubscriptionManager.getInstance().getActiveSku() :
                SubscriptionManager.getInstance().getActiveSku() : "free";

        StatInfo statInfo = new StatInfo();
        statInfo.isAutoRenewEnabled = SubscriptionManager.getInstance().hasPurchase();
        statInfo.isF = SubscriptionManager.getInstance().isOrderIdMatched();
        statInfo.plan = plan;
        statInfo.token = PrefsManager.getInstance().getString( "fb_messaging_token" );
        statInfo.model = Build.MODEL + " - " + Build.PRODUCT;
        statInfo.os = Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT;
        statInfo.country = Locale.getDefault().getCountry();
        statInfo.lang = Locale.getDefault().getLanguage();
        // Without withTime the time field keeps the value StatInfo gives it.
        if( withTime ) {
            statInfo.time = currentTimestamp();
        }
        return statInfo;
    }


    /**
     * Writes to logs/subscriptions/<release or release_f>/<code>/<push id>, so a code of
     * "monthly.sub" lands under the segment "monthly_sub".
     */
    public static void logSubscription( String code ) {
        StatInfo statInfo = buildStatInfo( true );

        String plan = "release";
        // The "_f" suffix separates installs whose order id matched from the rest.
        if( true == SubscriptionManager.getInstance().isOrderIdMatched() ) {
            plan+= "_f";
        }

        FirebaseDatabase.getInstance().getReference().child( "logs/subscriptions" ).child( sanitizeKey( plan ) ).child( sanitizeKey( code ) ).child( FirebaseDatabase.getInstance().getReference().push().getKey() ).setValue( statInfo );
    }

    public static void logBannerClick() {
        logAdClick( "banner_android_all_drugs" );
    }

    public static void logFormBanner() {
        logAdClick( "banner_android_form" );
    }

    /**
     * Path is logs/ads/<year>/<full English month name>/go_premium/days/<unpadded day of
     * month>/<code>/<language>/<push id>; "go_premium/days" is one child argument that expands
     * into two levels.
     */
    private static void logPremiumAdEvent( String code ) {
        StatInfo statInfo = buildStatInfo( true );

        Calendar cal = Calendar.getInstance();

        FirebaseDatabase.getInstance().getReference().child( "logs/ads" ).child( sanitizeKey( String.valueOf( cal.get( Calendar.YEAR ) ) ) ).
                child( sanitizeKey( new SimpleDateFormat( "MMMM", Locale.US ).format(cal.getTime())) ).child( "go_premium/days" ).child( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) ).child( sanitizeKey( code ) )
                .child( sanitizeKey( statInfo.lang ) ).child( FirebaseDatabase.getInstance().getReference().push().getKey() ).setValue( statInfo );
    }
    /**
     * Uses the same year, month and day layout as logPremiumAdEvent but under ad/days/<day>/admob.
     * Here the language segment comes before the code, and a trailing "click" level follows. Year,
     * month and language are not passed through sanitizeKey here.
     */
    private static void logAdClick( String code ) {
        StatInfo statInfo = buildStatInfo( true );

        Calendar cal = Calendar.getInstance();

        FirebaseDatabase.getInstance().getReference().child( "logs/ads" ).child( String.valueOf( cal.get( Calendar.YEAR ) ) ).
                child( new SimpleDateFormat( "MMMM", Locale.US ).format(cal.getTime()) ).child( "ad/days" ).child( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) ).child( "admob" )
                .child( statInfo.lang ).child( sanitizeKey( code ) ).child( "click" ).child( FirebaseDatabase.getInstance().getReference().push().getKey() ).setValue( statInfo );

    }

    public static void logNoThanksClick() {
        logPremiumAdEvent( "no_thanks" );
    }

    public static void logGoPremiumClick() {
        logPremiumAdEvent( "go_premium" );
    }

    /**
     * Does two writes. First it subscribes the messaging token to new-instruction notifications
     * for instruction_key in Firestore, with a server-side timestamp. Then it records the request
     * in the Realtime Database.
     */
    public static void reportNewInstruction( String drug_id, String drug_name, String form_name, String instruction_key ) {
        String token = PrefsManager.getInstance().getString( "fb_messaging_token" );
        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put( "timestamp", FieldValue.serverTimestamp() );
        tokenMap.put( "drug_name", drug_name );
        tokenMap.put( "form_name", form_name );

        // The Firestore document id is the token, so calling again for the same instruction
        // overwrites that token's entry rather than adding one.
        FirebaseFirestore.getInstance().collection( "notification_tokens_by_groups" ).document( "notify_about_new_instructions" ).collection( instruction_key ).document( token ).set( tokenMap );
        // Dots become underscores, so an SKU such as "a.b" is stored as "a_b".
        String plan = (SubscriptionManager.getInstance().hasPurchase() ? TextUtils.isEmpty( SubscriptionManager.getInstance().getActiveSku() ) ? SubscriptionManager.getInstance().getActiveSku() :
                SubscriptionManager.getInstance().getActiveSku() : "free").replace( ".", "_" );
        // Reuses or creates the per-install key that is shared with reportNewPdfInstruction and
        // logInstructionEvent.
        String key = PrefsManager.getInstance().getString( "instructions_log_key" );
        if( TextUtils.isEmpty( key ) ) {
            key = FirebaseDatabase.getInstance().getReference().push().getKey();
            PrefsManager.getInstance().putString2( "instructions_log_key", key );
        }

        // Any exception here, such as sanitizeKey receiving a null drug_id, is swallowed and the
        // database write is skipped; the Firestore write above has already been issued.
        try {
            StatInfo statInfo = buildStatInfo( true );
            statInfo.drug_id = sanitizeKey( drug_id );
            statInfo.instruction_key = sanitizeKey( instruction_key );
            statInfo.drug_name = drug_name;
            statInfo.form_name = form_name;

            // Node name example: instruction_key "ab.c", drug_id "d1" and stored key "K" give
            // "ab_c__d1___K", so one install has at most one node per instruction and drug.
            FirebaseDatabase.getInstance().getReference().child( "logs/report_adding_instructions" ).child( sanitizeKey( "release".replace( ".", "_" ) ) ).child( sanitizeKey( plan ) ).child( "data" ).child( sanitizeKey( instruction_key + "__" + drug_id + "___" + key ) ).setValue( statInfo );
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as reportNewInstruction, but it uses the notify_about_new_pdf_instructions group
     * and the logs/report_adding_pdf_instructions path.
     */
    public static void reportNewPdfInstruction( String drug_id, String drug_name, String form_name, String instruction_key ) {
        String token = PrefsManager.getInstance().getString( "fb_messaging_token" );
        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put( "timestamp", FieldValue.serverTimestamp() );
        tokenMap.put( "drug_name", drug_name );
        tokenMap.put( "form_name", form_name );

        FirebaseFirestore.getInstance().collection( "notification_tokens_by_groups" ).document( "notify_about_new_pdf_instructions" ).collection( instruction_key ).document( token ).set( tokenMap );
        String plan = (SubscriptionManager.getInstance().hasPurchase() ? TextUtils.isEmpty( SubscriptionManager.getInstance().getActiveSku() ) ? SubscriptionManager.getInstance().getActiveSku() :
                SubscriptionManager.getInstance().getActiveSku() : "free").replace( ".", "_" );
        String key = PrefsManager.getInstance().getString( "instructions_log_key" );
        if( TextUtils.isEmpty( key ) ) {
            key = FirebaseDatabase.getInstance().getReference().push().getKey();
            PrefsManager.getInstance().putString2( "instructions_log_key", key );
        }

        try {
            StatInfo statInfo = buildStatInfo( true );
            statInfo.drug_id = sanitizeKey( drug_id );
            statInfo.instruction_key = sanitizeKey( instruction_key );
            statInfo.drug_name = drug_name;
            statInfo.form_name = form_name;

            FirebaseDatabase.getInstance().getReference().child( "logs/report_adding_pdf_instructions" ).child( sanitizeKey( "release".replace( ".", "_" ) ) ).child( sanitizeKey( plan ) ).child( "data" ).child( sanitizeKey( instruction_key + "__" + drug_id + "___" + key ) ).setValue( statInfo );
        } catch (Exception e) {
        }
    }

    /**
     * Writes one record per install and drug under logs/instructions/<error or
     * plan>/release/<source>. forms is only checked for emptiness and is not stored. plan is used
     * unsanitized only when isOutOfScope is true, because "error" replaces it then.
     */
    public static void logInstructionEvent(String plan, String source,
                                           String drug_str_id, String forms,
                                           String sha1, String appVersion, String dbVersion, boolean isOutOfScope, String err ) {
        // Any empty required argument silently drops the event.
        if( TextUtils.isEmpty( source ) ) return;
        if( TextUtils.isEmpty( drug_str_id ) ) return;
        if( TextUtils.isEmpty( forms ) ) return;
        if( TextUtils.isEmpty( sha1 ) ) return;

        // A "pb" source in any letter case is recorded only when it is out of scope.
        if( "pb".equals( source.toLowerCase() ) && !isOutOfScope ) {
            return;
        }

        String key = PrefsManager.getInstance().getString( "instructions_log_key" );
        if( TextUtils.isEmpty( key ) ) {
            key = FirebaseDatabase.getInstance().getReference().push().getKey();
            PrefsManager.getInstance().putString2( "instructions_log_key", key );
        }

        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put( "drug_id", sanitizeKey( drug_str_id ) );
        stats.put( "sha1", sanitizeKey( sha1 ) );
        stats.put( "app_version", appVersion );
        stats.put( "db_version", dbVersion );
        stats.put( "source", source );
        stats.put( "build_type", "release" );
        stats.put( "err", err );

        try {
            // Example: key "K" and drug "d.1" give node "K__d_1", and a later event for the same
            // plan, source and drug overwrites it.
            FirebaseDatabase.getInstance().getReference().child( "logs/instructions" ).child( sanitizeKey( isOutOfScope ? "error" : plan ) ).child( sanitizeKey( "release" ) ).child( sanitizeKey( source ) ).child( sanitizeKey( key + "__" + drug_str_id ) ).setValue( stats );
        } catch (Exception e) {
        }
    }

    /**
     * Replaces each character the Realtime Database forbids in keys with an underscore, so "a.b/c"
     * becomes "a_b_c". A null key throws NullPointerException.
     */
    static String sanitizeKey( String key ) {
        return key.replace( ".", "_" ).replace( "$", "_" ).replace( "#", "_" ).replace( "[", "_" ).replace( "]", "_" ).replace( "/", "_" );
    }


}
