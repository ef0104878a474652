/*
 * Wraps the default SharedPreferences in a process-wide singleton with typed getters, apply-based
 * setters and named accessors for app flags. init must run before getInstance, which returns null
 * until then. The first init also stores the install time if none is saved. The static helpers all
 * go through getInstance and share that requirement.
 */
package ru.telrira.drugs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PrefsManager {
	private static PrefsManager instance;
	private SharedPreferences preferences;
	private boolean initialized = false;

	private PrefsManager(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

    public static void setChatTextSize(int textSize) {
        getInstance().putInt2("chat_messages_text_size", textSize);
    }

	public static void init(Context context) {
		// Repeat calls are ignored, so the install time is recorded at most once per process, and
		// only if not already stored.
		if (instance == null) {
			instance = new PrefsManager(context.getApplicationContext());
			instance.recordInstallTime();
			// initialized is left false here; isInitialized reports this flag.
			instance.initialized = false;
		}
	}

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static boolean canShowOnboarding() {
        return getInstance().getBoolean("can_show_onboarding", true);
    }

    public static boolean canShowWhatsNew() {
        // The key includes the build's version code, so each new code starts unset and defaults to
        // true.
        return getInstance().getBoolean("can_show_whatsnew_" + String.valueOf(32000441), true);
    }

    public static int getChatTextSize() {
        return getInstance().getInt("chat_messages_text_size", 16);
    }



	/**
	 * Returns true only on the first call ever, then stores false; the write is asynchronous but
	 * takes effect in memory at once.
	 */
	public boolean consumeFirstClickTracking() {
		boolean val = getInstance().getBoolean("can_track_search_results_first_click", true);
		getInstance().putBoolean2("can_track_search_results_first_click", false);
		return val;
	}

	public static PrefsManager getInstance() {
		return instance;
	}

	public static int getDefaultTheme() {
		return getInstance().getInt("default_theme", 1);
	}

	public static void disableOnboarding() {
        getInstance().putBoolean2("can_show_onboarding", false);
	}

    public static void disableWhatsNew() {
        getInstance().putBoolean2("can_show_whatsnew_" + String.valueOf(32000441), false);
    }

	public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
	}

	public int getFeedbackCounter() {
		return getInstance().getInt("feedback_counter", 1);
	}

    public void setOrderId(String orderId) {
        this.putString2("order_id", orderId);
    }

	public void incrementFeedbackCounter() {
		// The counter defaults to 1, so the first increment stores 2.
		getInstance().putInt2("feedback_counter", getFeedbackCounter() + 1);
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * Missing keys give "" rather than null, which callers such as registerToken test with
	 * isEmpty.
	 */
	public String getString(String key) {
		return preferences.getString(key, "");
	}

	/**
	 * apply() updates memory now and writes to disk in the background, without returning a success
	 * result.
	 */
	public void putString2(String key, String value) {
        preferences.edit().putString(key, value).apply();
	}

	public void putInt2(String key, int value) {
        preferences.edit().putInt(key, value).apply();
	}

	public void putBoolean2(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
	}

	public String getInstallTime() {
		return getString("install_time");
	}

    public void setOriginalJson(String originalJson) {
        this.putString2("original_json", originalJson);
    }

    public String getOrderId() {
        return this.getString("order_id");
    }

    public String getOriginalJson() {
        return this.getString("original_json");
    }


	public void recordInstallTime() {
		// Only an empty value triggers a write, so the first recorded install time is never
		// overwritten.
		if (TextUtils.isEmpty(getString("install_time"))) {
			Calendar installTime = Calendar.getInstance();
			try {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy.MM.dd HH:mm:ss z zzzzz"
						, Locale.ENGLISH
				);
				putString2("install_time", format.format(installTime.getTime()));
			} catch (Exception ex) {
				// If the detailed pattern fails to format, a full English date without the time is
				// stored instead.
				putString2("install_time", DateFormat.getDateInstance(
						DateFormat.FULL
						, Locale.ENGLISH
				).format(installTime.getTime()));
			}
		}
	}
}
