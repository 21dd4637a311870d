/*
 * Robolectric tests of where SplashScreen sends the app: to LanguageActivity with no stored
 * language, to LoginActivity with a language but no valid session, into the media-center package
 * when it is installed and the session is unexpired, and to the only_fire_tv dialog when fireTv()
 * was not called. Each test sets that state through fireTv(), installMc() and the session field,
 * launches an activity, and reads the next started intent from the shadow application.
 */
package tv.zenvilio.zenvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.zenvilio.zenvilio.LaunchApp.fireTv;
import static tv.zenvilio.zenvilio.LaunchApp.installMc;
import static tv.zenvilio.zenvilio.LaunchApp.launch;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.zenvilio.zenvilio.installer.ApkInstaller;
import tv.zenvilio.zenvilio.tasks.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Robolectric makes a new application for each test, so the stored state starts empty in every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionStore session = new SessionStore(app);

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private String nextStarted() {
        // Removes the oldest recorded start; if nothing was started it is null and getComponent()
        // throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshDeviceOpensTheLanguageChoice() {
        fireTv();
        launch(SplashScreen.class, launcher());
        assertEquals(LanguageActivity.class.getName(), nextStarted());
    }

    @Test
    public void languageButtonsStoreTheLanguageAndRelaunchTheApp() throws Exception {
        fireTv();
        // Besides the store, the choice is written to the .lang and .model files in this folder,
        // which are read back below.
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data");
        launch(LanguageActivity.class, null).findViewById(R.id.button_es).performClick();
        assertEquals("es", session.getLanguage());
        assertEquals("es", Files.readString(new File(data, ".lang").toPath()));
        assertEquals(Build.MODEL, Files.readString(new File(data, ".model").toPath()));
        // Choosing a language restarts at SplashScreen, which without a session goes on to
        // LoginActivity; the Entrar label shows that screen was built in Spanish.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), relaunch.getComponent().getClassName());

        launch(SplashScreen.class, relaunch);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Entrar", ((Button) launch(LoginActivity.class, login).findViewById(R.id.button_login)).getText().toString());

        launch(LanguageActivity.class, null).findViewById(R.id.button_en).performClick();
        assertEquals("en", session.getLanguage());
        assertEquals("en", Files.readString(new File(data, ".lang").toPath()));
    }

    @Test
    public void onlyFireTvIsServed() {
        // A language is stored but fireTv() is not called, so the start stops at the dialog.
        session.setLanguage("en");
        launch(SplashScreen.class, launcher());
        assertEquals(app.getString(R.string.only_fire_tv), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void installedMediaCenterOpensForAValidSessionOnly() {
        fireTv();
        installMc(ApkInstaller.MC_MIN_VERSION_CODE);
        session.setLanguage("en");
        session.saveCredentials("demo", "demo123", System.currentTimeMillis() + 60000);
        launch(SplashScreen.class, launcher());
        // Checked by package, since the started component is not in this app.
        assertEquals(ApkInstaller.MC_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // An expiry 1 ms in the past sends the same start to LoginActivity instead.
        session.saveCredentials("demo", "demo123", System.currentTimeMillis() - 1);
        launch(SplashScreen.class, launcher());
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void sessionCountsOnlyASavedUserBeforeItsExpiry() {
        session.saveCredentials("demo", "demo123", System.currentTimeMillis() + 60000);
        assertTrue(session.isLoggedIn());
        session.saveCredentials("demo", "demo123", System.currentTimeMillis() - 1);
        assertFalse(session.isLoggedIn());
        // Even with the largest expiry, an empty username and password do not count as logged in.
        session.saveCredentials("", "", Long.MAX_VALUE);
        assertFalse(session.isLoggedIn());
    }
}
