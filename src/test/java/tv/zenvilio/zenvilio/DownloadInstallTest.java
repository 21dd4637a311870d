/*
 * Runs the splash screens' download-and-install paths against a local MockWebServer standing in
 * for the app's server, with the media center's presence and version set per test. Each test
 * starts from the device setup, a saved language, a login valid for one minute, and the server's
 * URL as ZenvilioApi.baseUrl. Prompt installs are checked through activity results, session
 * installs through the Handler messages, and errors through the dialog title and message.
 */
package tv.zenvilio.zenvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.zenvilio.zenvilio.LaunchApp.fireTv;
import static tv.zenvilio.zenvilio.LaunchApp.installMc;
import static tv.zenvilio.zenvilio.LaunchApp.launch;
import static tv.zenvilio.zenvilio.LaunchApp.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;

import tv.zenvilio.zenvilio.api.ZenvilioApi;
import tv.zenvilio.zenvilio.installer.ApkInstaller;
import tv.zenvilio.zenvilio.tasks.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final byte[] apk = new byte[100000];
    /**
     * This is the folder ApkInstaller writes mc.apk into; the tests check it is emptied after an
     * install.
     */
    private final File apkDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/apk");

    /** The device's installer refusing every session. */
    @Implements(PackageInstaller.Session.class)
    public static class FailingSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        protected void commit(IntentSender statusReceiver) {
            PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
            // Instead of committing, marks the first session as failing, so the installer's
            // callback reports failure, which ApkInstaller turns into its -1 message.
            shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
        }
    }

    @Before
    public void setUp() throws IOException {
        fireTv();
        SessionStore session = new SessionStore(app);
        session.setLanguage("en");
        session.saveCredentials("demo", "demo123", System.currentTimeMillis() + 60000);
        // Marking the last byte means a file of the right length with other content fails the byte
        // comparison.
        apk[99999] = 7;
        server.start();
        // server.url("/") ends with a slash, as ZenvilioApi.open requires.
        ZenvilioApi.baseUrl = server.url("/").toString();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private void serveApk() {
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
    }

    private String dialogText() throws InterruptedException {
        // Waiting covers dialogs raised after background work reports; title and message are
        // joined with ": ".
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void missingMediaCenterIsDownloadedAndInstalledThroughThePrompt() throws Exception {
        serveApk();
        SplashScreen splash = launch(SplashScreen.class, null);
        ShadowActivity shadow = shadowOf(splash);
        // The install prompt is started for a result only after the download finishes, so its
        // arrival marks the download's end.
        assertTrue(waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
        assertEquals(app.getString(R.string.downloading_update) + "100%", ((TextView) splash.findViewById(R.id.textView_splash_info)).getText().toString());
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(1, prompt.requestCode);
        assertEquals("application/vnd.android.package-archive", prompt.intent.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(prompt.intent.getData().getPath()).toPath()));

        // Plays the system's part of the install before the prompt's OK result comes back, so the
        // screen then finds the media center current and launches it.
        installMc(ApkInstaller.MC_MIN_VERSION_CODE);
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(0, apkDir.list().length);
        assertEquals(ApkInstaller.MC_PACKAGE, shadow.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void outOfDateMediaCenterIsDownloadedAndAnUnfinishedInstallEndsTheApp() throws Exception {
        // A version code one below the minimum counts as installed but out of date, which still
        // triggers the download.
        installMc(ApkInstaller.MC_MIN_VERSION_CODE - 1);
        serveApk();
        SplashScreen splash = launch(SplashScreen.class, null);
        ShadowActivity shadow = shadowOf(splash);
        assertTrue(waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void downloadErrorsGiveTheirDialogs() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        SplashScreen splash = launch(SplashScreen.class, null);
        // The 404 reaches the dialog through the message from ZenvilioApi.checked.
        assertEquals(app.getString(R.string.download_fails) + ": Server Response Code: 404", dialogText());

        new File(apkDir, "mc.apk").delete();
        // A non-empty folder at mc.apk's path survives the delete in prepareApkFile, so creating
        // the file fails.
        new File(apkDir, "mc.apk/in-the-way").mkdirs();
        // Resetting makes dialogText wait for the next dialog rather than return the previous one.
        ShadowAlertDialog.reset();
        splash = launch(SplashScreen.class, null);
        assertTrue(dialogText().startsWith(app.getString(R.string.can_not_create_file)));

        // With no active network info, NetworkUtils reports offline.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ShadowAlertDialog.reset();
        splash = launch(SplashScreen.class, null);
        assertEquals(app.getString(R.string.no_interent_connect) + ": " + app.getString(R.string.must_do_internet_connection), dialogText());
    }

    private Intent adbStart() {
        // Extras the ADB splash screen reads: the language to save and a key it checks before
        // doing anything.
        return new Intent().putExtra("lang", "es").putExtra("key", "04237952420");
    }

    @Test
    public void adbStartInstallsThroughAPackageInstallerSession() throws Exception {
        // An expiry of 0 leaves no one logged in, so the flow ends at the login screen.
        new SessionStore(app).saveCredentials("", "", 0L);
        SplashScreenADB splash = launch(SplashScreenADB.class, adbStart());
        assertEquals("es", new SessionStore(app).getLanguage());
        installMc(ApkInstaller.MC_MIN_VERSION_CODE);
        // This response is queued after launch: MockWebServer's default queue holds the background
        // request until a response is available.
        serveApk();
        assertTrue(waitFor(() -> splash.isFinishing()));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, apkDir.list().length);
    }

    @Test
    public void adbStartWithoutTheKeyEndsTheScreen() {
        assertTrue(launch(SplashScreenADB.class, new Intent().putExtra("lang", "es").putExtra("key", "1")).isFinishing());
        // A wrong key and a missing intent both end the screen in onCreate.
        assertTrue(launch(SplashScreenADB.class, null).isFinishing());
    }

    @Test
    @Config(shadows = FailingSession.class)
    public void adbStartShowsAFailedInstall() throws Exception {
        serveApk();
        SplashScreenADB splash = launch(SplashScreenADB.class, adbStart());
        // Session id 1 is the first session created in this test's fresh environment.
        assertEquals(app.getString(R.string.install_error) + ": Install session 1 of " + ApkInstaller.MC_PACKAGE + " failed", dialogText());
    }
}
