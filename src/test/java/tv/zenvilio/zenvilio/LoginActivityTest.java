/*
 * Robolectric tests of LoginActivity against a MockWebServer. setUp points ZenvilioApi.baseUrl at
 * the server, whose dispatcher answers a notification path with "News in" plus the language from
 * the path, and answers every other request, the login included, with loginAnswer. logIn sets
 * loginAnswer, fills the form, clicks login and waits for the toast that every login outcome in
 * these tests shows. The tests then check the stored session, the next started activity and the
 * visible views.
 */
package tv.zenvilio.zenvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.zenvilio.zenvilio.LaunchApp.fireTv;
import static tv.zenvilio.zenvilio.LaunchApp.installMc;
import static tv.zenvilio.zenvilio.LaunchApp.launch;
import static tv.zenvilio.zenvilio.LaunchApp.waitFor;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.zenvilio.zenvilio.api.ZenvilioApi;
import tv.zenvilio.zenvilio.installer.ApkInstaller;
import tv.zenvilio.zenvilio.tasks.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionStore session = new SessionStore(app);
    private final MockWebServer server = new MockWebServer();
    /**
     * This is read on the server's thread, so it must be set before the login button is clicked.
     */
    private MockResponse loginAnswer;

    @Before
    public void setUp() throws IOException {
        fireTv();
        session.setLanguage("en");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // substring(14) skips the 14 characters of "/notification/", so /notification/es
                // answers "News in es".
                return path.startsWith("/notification/") ? new MockResponse().setBody("News in " + path.substring(14)) : loginAnswer;
            }
        });
        server.start();
        // This is a static field, so every setUp sets it again to the port that this test's server
        // got.
        ZenvilioApi.baseUrl = server.url("/").toString();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private LoginActivity logIn(String password, boolean remember, MockResponse answer) throws InterruptedException {
        loginAnswer = answer;
        LoginActivity activity = launch(LoginActivity.class, null);
        ((EditText) activity.findViewById(R.id.editText_login_username)).setText("demo");
        ((EditText) activity.findViewById(R.id.editText_login_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkBox_login_store)).setChecked(remember);
        activity.findViewById(R.id.button_login).performClick();
        // The toast is the sign that the login finished; if it never comes, the assertion fails.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        return activity;
    }

    private static MockResponse json(String body) {
        // Only the body is set; the status stays at MockResponse's default of 200.
        return new MockResponse().setBody(body);
    }

    @Test
    public void notificationComesInTheChosenLanguage() throws InterruptedException {
        TextView text = launch(LoginActivity.class, null).findViewById(R.id.textView_login_notification);
        // The notification is fetched in the background on launch, so the text is polled; after
        // the language changes, a new launch asks for /notification/es.
        assertTrue(waitFor(() -> "News in en".equals(text.getText().toString())));
        session.setLanguage("es");
        TextView textEs = launch(LoginActivity.class, null).findViewById(R.id.textView_login_notification);
        assertTrue(waitFor(() -> "News in es".equals(textEs.getText().toString())));
    }

    @Test
    public void stoppedServerGivesTheNotificationToast() throws Exception {
        // Stopping the server first makes the notification fetch at launch fail; tearDown then
        // stops it a second time.
        server.shutdown();
        launch(LoginActivity.class, null);
        assertTrue(waitFor(() -> app.getString(R.string.problem_to_retrieve_noti).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void goodLoginIsRememberedAndOpensTheMediaCenter() throws Exception {
        installMc(ApkInstaller.MC_MIN_VERSION_CODE);
        // This is one day ahead: 86,400,000 ms = 24 × 60 × 60 × 1000.
        long expiry = System.currentTimeMillis() + 86400000;
        logIn("demo123", true, json("{\"code\":1,\"response\":\"Welcome\",\"expiry\":" + expiry + "}"));
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
        assertTrue(session.isLoggedIn());
        assertEquals("demo123", session.getPassword());
        // With the box checked and the media center installed, a successful login starts the
        // media-center package.
        assertEquals(ApkInstaller.MC_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The first recorded request is the notification fetched on launch, so it is taken and
        // dropped to reach the login form.
        server.takeRequest();
        String form = server.takeRequest(1, TimeUnit.SECONDS).getBody().readUtf8();
        // This is an exact string, so the field order and the serial and model values the app
        // sends must not change.
        assertEquals("username=demo&password=demo123&serial=unknown&model=AFTMM&lang=en", form);

        LoginActivity again = launch(LoginActivity.class, null);
        assertEquals("demo", ((EditText) again.findViewById(R.id.editText_login_username)).getText().toString());
        assertEquals("demo123", ((EditText) again.findViewById(R.id.editText_login_password)).getText().toString());
    }

    @Test
    public void unrememberedLoginStoresNothingAndRelaunchesWithoutMediaCenter() throws Exception {
        logIn("demo123", false, json("{\"code\":1,\"response\":\"Welcome\",\"expiry\":" + Long.MAX_VALUE + "}"));
        // The expiry is Long.MAX_VALUE, so a saved session would count; false here shows that
        // nothing was saved, and the next start is SplashScreen rather than the media center.
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getUsername());
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOrFailedLoginOnlyShowsWhy() throws Exception {
        LoginActivity activity = logIn("wrong", true, json("{\"code\":0,\"response\":\"Wrong user or password\"}"));
        assertEquals("Wrong user or password", ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
        // A refused login leaves the activity open, with the form group shown again.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout_login_group).getVisibility());

        // This clears the first toast; otherwise waitFor in logIn would be satisfied at once by
        // it.
        ShadowToast.reset();
        logIn("demo123", true, new MockResponse().setResponseCode(500));
        assertEquals("java.io.IOException: Server Response Code: 500", ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void backCancelsARunningLogin() throws Exception {
        // The one-second body delay keeps the login running long enough to press back.
        loginAnswer = json("{\"code\":1,\"response\":\"Welcome\",\"expiry\":" + Long.MAX_VALUE + "}").setBodyDelay(1, TimeUnit.SECONDS);
        LoginActivity activity = launch(LoginActivity.class, null);
        ((CheckBox) activity.findViewById(R.id.checkBox_login_store)).setChecked(true);
        activity.findViewById(R.id.button_login).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_login).getVisibility());
        // Back during a login brings the form back without finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout_login_group).getVisibility());
        assertFalse(activity.isFinishing());
        // Sleeping past the delay and draining the main looper lets a late answer arrive; no toast
        // and no session show that it was dropped.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void languageIconOpensTheLanguageChoice() {
        launch(LoginActivity.class, null).findViewById(R.id.button_lang_icon).performClick();
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineGivesTheDialog() {
        // A null active network is what makes the launch show the no_interent_connect dialog.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch(LoginActivity.class, null);
        assertEquals(app.getString(R.string.no_interent_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
