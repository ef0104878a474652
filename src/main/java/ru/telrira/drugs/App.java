/*
 * Sets up process-wide services when the application starts. It publishes itself through a weak
 * static reference, then initialises preferences, logging, the drug repository, ads config and the
 * notification helper. Next it picks the key string for SubscriptionManager, configures Firestore,
 * registers the messaging token and starts listening for connectivity changes. Other classes reach
 * the repository through App.instance, so onCreate must finish before they use it. onTrimMemory
 * releases the image and repository caches.
 */
package ru.telrira.drugs;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

import java.lang.ref.WeakReference;

import ru.telrira.drugs.image.ImageLoader;
import ru.telrira.drugs.receiver.ConnectivityReceiver;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.support.LogWriter;
import ru.telrira.drugs.support.SubscriptionManager;

public class App
  extends Application {
	/**
	 * Key string passed to SubscriptionManager.init; onCreate may replace it before that call, so
	 * read it only after onCreate has run.
	 */
	public static String PUBLIC_KEY =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjiLh4+eKcuxqs9B7Vk4T8eh/Gsy+9JNyUOEeh4LJUazyJ"
					+ "O4nqMah3yE9SA4c+gJw4iJg1NiR9FbrMbd7VAMjSaOShlWOqavxRhq/U5laE5GMJr5c/USOoO16au+gOzNhdF+8q1ByRg7lrrdBGec31uGoPwyyG6yYq72EZUEQspXKOKmUKV6BHFuUxlIomG0vwS/AdvB4vcyEK3IjEcKzBKyfYeBRcViNP6zJV63Ie62uOustPwAJ1L7i4fJkXa5w7XYN5fr7AI6hHFc/Z2WIFexqcFPrurU/3LVeJ8f3vk+9gurJgooimwiVca0Zou4po6zGeFHtRUBwJSiMH9JmwwID"
					+ "AQAB";

	/**
	 * Weak, so this static field does not by itself keep the Application alive; callers
	 * dereference it with get().
	 */
	public static WeakReference<App> instance;
	public DrugRepository pushManager;
	private ConnectivityReceiver dynamicReceiver;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		Log.d("test", "Subscriptions App.onCreate");
		super.onCreate();

		// Set first so code reached from the initialisers below can already find the running App.
		instance = new WeakReference<>(this);
		// Must come before every PrefsManager.getInstance() call below, including the
		// isInitialized check and the token lookup in registerToken, which would otherwise get a
		// null instance.
		PrefsManager.init(getApplicationContext());

		LogWriter.initialize(getApplicationContext());
		LogWriter.getInstance().start();

		pushManager = new DrugRepository(getApplicationContext());
		pushManager.start();

		AdsConfig.init();
		NotificationHelper.getInstance(getApplicationContext());

		// Check PrefsManager init type and set KEY;
		if(PrefsManager.getInstance().isInitialized()) {
			PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgjYvlM9T15VucicWIPbaeomyW8D75+M7FgGJrasuLNmBvZ+3YhLg1AeVhvxWIec55Yy6HHFlHz/xsa5TTF8Lx7MRsJtc8PerHPg3M8nncg7oFqyVNXZagYpC8IupPBFHWCxGXsryQyHkE11Fw9KkP78LCZQ/fxL5yR+/8OWx2QAB9tG1CR4lca2lHt2JAaZzh9S64dpi4jXXLPI4mkPPEG8fsskSsUCad8GXXc5rsqUE6egobcVIAZagmc5qQ7Mje1D//6g7IsJWxF5kn0KNJxCUEw8zMtDVNsjAITkgcWqc9cKuYDCM7XzYZoXIuSmC9ncOYBC+mi1Ihd2lYsTdmwIDAQAB";
		}

		SubscriptionManager.init(getApplicationContext(), PUBLIC_KEY);

		final FirebaseFirestoreSettings.Builder settingsBuilder = new FirebaseFirestoreSettings.Builder();
		settingsBuilder.setPersistenceEnabled(true);
		// -1 is the Firestore value for an unlimited on-disk cache.
		settingsBuilder.setCacheSizeBytes(-1L);

		// These settings are applied before registerToken, which calls getInstance() again to
		// write the token entries.
		final FirebaseFirestoreSettings settings = settingsBuilder.build();
		// Firestore rejects new settings once the instance has been used, so this must come before
		// any other Firestore call in the process.
		FirebaseFirestore.getInstance().setFirestoreSettings(settings);

		FbMessagingService.registerToken();

		dynamicReceiver = new ConnectivityReceiver();
        // Registered at runtime with the receiver's own filter on the application, so it stays
        // registered for the life of the process.
        registerReceiver(dynamicReceiver, dynamicReceiver.getIntentFilter());

	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Any failure while flushing images is swallowed so the repository caches below are still
		// cleared.
		try {
			ImageLoader.getInstance().flushCache();
		} catch (Exception e) {

		}
		pushManager.clearCaches();
	}
}
