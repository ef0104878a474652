package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsManagerTest {

    @Test
    public void onboardingAndWhatsNewShowUntilDisabledAndInstallTimeIsKept() {
        PrefsManager.init(RuntimeEnvironment.getApplication());
        String installTime = PrefsManager.getInstance().getInstallTime();
        assertFalse(installTime.isEmpty());
        assertTrue(PrefsManager.canShowOnboarding());
        assertTrue(PrefsManager.canShowWhatsNew());

        PrefsManager.disableOnboarding();
        PrefsManager.disableWhatsNew();
        PrefsManager.getInstance().recordInstallTime();

        assertFalse(PrefsManager.canShowOnboarding());
        assertFalse(PrefsManager.canShowWhatsNew());
        assertEquals(installTime, PrefsManager.getInstance().getInstallTime());
        assertFalse(PrefsManager.getInstance().isInitialized());
    }
}
