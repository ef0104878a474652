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

    public static String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        String ret = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z zzzzz", Locale.ENGLISH);
            ret = sdf.format(cal.getTime());
        } catch (Exception e) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.ENGLISH);
            ret = df.format(cal.getTime());
        }
        return ret;
    }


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
        if( withTime ) {
            statInfo.time = currentTimestamp();
        }
        return statInfo;
    }


    public static void logSubscription( String code ) {
        StatInfo statInfo = buildStatInfo( true );

        String plan = "release";
        if( true == SubscriptionManager.getInstance().isOrderIdMatched() ) {
            plan+= "_f";
        }

        FirebaseDatabase.c().a().a( "logs/subscriptions" ).a( sanitizeKey( plan ) ).a( sanitizeKey( code ) ).a( FirebaseDatabase.c().a().d().b() ).a( statInfo );
    }

    public static void logBannerImpression() {
        logAdClick( "banner_android_all_drugs" );
    }

    public static void logFormBanner() {
        logAdClick( "banner_android_form" );
    }

    private static void logPremiumAdEvent( String code ) {
        StatInfo statInfo = buildStatInfo( true );

        Calendar cal = Calendar.getInstance();

        FirebaseDatabase.c().a().a( "logs/ads" ).a( sanitizeKey( String.valueOf( cal.get( Calendar.YEAR ) ) ) ).
                a( sanitizeKey( new SimpleDateFormat( "MMMM", Locale.US ).format(cal.getTime())) ).a( "go_premium/days" ).a( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) ).a( sanitizeKey( code ) )
                .a( sanitizeKey( statInfo.lang ) ).a( FirebaseDatabase.c().a().d().b() ).a( statInfo );
    }
    private static void logAdClick( String code ) {
        StatInfo statInfo = buildStatInfo( true );

        Calendar cal = Calendar.getInstance();

        FirebaseDatabase.c().a().a( "logs/ads" ).a( String.valueOf( cal.get( Calendar.YEAR ) ) ).
                a( new SimpleDateFormat( "MMMM", Locale.US ).format(cal.getTime()) ).a( "ad/days" ).a( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) ).a( "admob" )
                .a( statInfo.lang ).a( sanitizeKey( code ) ).a( "click" ).a( FirebaseDatabase.c().a().d().b() ).a( statInfo );

    }

    public static void logNoThanksClick() {
        logPremiumAdEvent( "no_thanks" );
    }

    public static void logGoPremiumClick() {
        logPremiumAdEvent( "go_premium" );
    }

    public static void reportNewInstruction( String drug_id, String drug_name, String form_name, String instruction_key ) {
        String token = PrefsManager.getInstance().getString( "fb_messaging_token" );
        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put( "timestamp", FieldValue.b() );
        tokenMap.put( "drug_name", drug_name );
        tokenMap.put( "form_name", form_name );

        FirebaseFirestore.h().a( "notification_tokens_by_groups" ).a( "notify_about_new_instructions" ).a( instruction_key ).a( token ).a( tokenMap );
        String plan = (SubscriptionManager.getInstance().hasPurchase() ? TextUtils.isEmpty( SubscriptionManager.getInstance().getActiveSku() ) ? SubscriptionManager.getInstance().getActiveSku() :
                SubscriptionManager.getInstance().getActiveSku() : "free").replace( ".", "_" );
        String key = PrefsManager.getInstance().getString( "instructions_log_key" );
        if( TextUtils.isEmpty( key ) ) {
            key = FirebaseDatabase.c().a().d().b();
            PrefsManager.getInstance().putString2( "instructions_log_key", key );
        }

        try {
            StatInfo statInfo = buildStatInfo( true );
            statInfo.drug_id = sanitizeKey( drug_id );
            statInfo.instruction_key = sanitizeKey( instruction_key );
            statInfo.drug_name = drug_name;
            statInfo.form_name = form_name;

            FirebaseDatabase.c().a().a( "logs/report_adding_instructions" ).a( sanitizeKey( "release".replace( ".", "_" ) ) ).a( sanitizeKey( plan ) ).a( "data" ).a( sanitizeKey( instruction_key + "__" + drug_id + "___" + key ) ).a( statInfo );
        } catch (Exception e) {
        }
    }

    public static void reportNewPdfInstruction( String drug_id, String drug_name, String form_name, String instruction_key ) {
        String token = PrefsManager.getInstance().getString( "fb_messaging_token" );
        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put( "timestamp", FieldValue.b() );
        tokenMap.put( "drug_name", drug_name );
        tokenMap.put( "form_name", form_name );

        FirebaseFirestore.h().a( "notification_tokens_by_groups" ).a( "notify_about_new_pdf_instructions" ).a( instruction_key ).a( token ).a( tokenMap );
        String plan = (SubscriptionManager.getInstance().hasPurchase() ? TextUtils.isEmpty( SubscriptionManager.getInstance().getActiveSku() ) ? SubscriptionManager.getInstance().getActiveSku() :
                SubscriptionManager.getInstance().getActiveSku() : "free").replace( ".", "_" );
        String key = PrefsManager.getInstance().getString( "instructions_log_key" );
        if( TextUtils.isEmpty( key ) ) {
            key = FirebaseDatabase.c().a().d().b();
            PrefsManager.getInstance().putString2( "instructions_log_key", key );
        }

        try {
            StatInfo statInfo = buildStatInfo( true );
            statInfo.drug_id = sanitizeKey( drug_id );
            statInfo.instruction_key = sanitizeKey( instruction_key );
            statInfo.drug_name = drug_name;
            statInfo.form_name = form_name;

            FirebaseDatabase.c().a().a( "logs/report_adding_pdf_instructions" ).a( sanitizeKey( "release".replace( ".", "_" ) ) ).a( sanitizeKey( plan ) ).a( "data" ).a( sanitizeKey( instruction_key + "__" + drug_id + "___" + key ) ).a( statInfo );
        } catch (Exception e) {
        }
    }

    public static void logInstructionEvent(String plan, String source,
                                           String drug_str_id, String forms,
                                           String sha1, String appVersion, String dbVersion, boolean isOutOfScope, String err ) {
        if( TextUtils.isEmpty( source ) ) return;
        if( TextUtils.isEmpty( drug_str_id ) ) return;
        if( TextUtils.isEmpty( forms ) ) return;
        if( TextUtils.isEmpty( sha1 ) ) return;

        if( "pb".equals( source.toLowerCase() ) && !isOutOfScope ) {
            return;
        }

        String key = PrefsManager.getInstance().getString( "instructions_log_key" );
        if( TextUtils.isEmpty( key ) ) {
            key = FirebaseDatabase.c().a().d().b();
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
            FirebaseDatabase.c().a().a( "logs/instructions" ).a( sanitizeKey( isOutOfScope ? "error" : plan ) ).a( sanitizeKey( "release" ) ).a( sanitizeKey( source ) ).a( sanitizeKey( key + "__" + drug_str_id ) ).a( stats );
        } catch (Exception e) {
        }
    }

    static String sanitizeKey( String key ) {
        return key.replace( ".", "_" ).replace( "$", "_" ).replace( "#", "_" ).replace( "[", "_" ).replace( "]", "_" ).replace( "/", "_" );
    }


}
