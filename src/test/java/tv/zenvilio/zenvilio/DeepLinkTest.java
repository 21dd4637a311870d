package tv.zenvilio.zenvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.zenvilio.zenvilio.LaunchApp.launch;
import static tv.zenvilio.zenvilio.LaunchApp.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a link as the system does: the manifest picks the activity. */
    private Activity open(String link) throws ClassNotFoundException {
        // The browsable category makes resolution pick only activities that accept links from
        // outside, as a browser launch would.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return launch(Class.forName(name).asSubclass(Activity.class), intent);
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void watchLinksStartTheirAppsOrSayWhichIsMissing() throws Exception {
        // Columns: link host, expected package, the extra holding the id or null when it goes in
        // the data URI, the prefix before the id, and the start of the dialog message when that
        // app is absent.
        String[][] links = {
                {"netflix", "com.netflix.ninja", "amzn_deeplink_data", "", "Netflix"},
                {"hulu", "com.hulu.plus", "TheHuluContentId", "", "Hulu"},
                {"amazonprime", "com.amazon.avod", null, "amzn://apps/android?asin=", "Prime Video is"},
                {"amazonprimeglobal", "com.amazon.amazonvideo.livingroom", null, "https://app.primevideo.com/watch?gti=", "Prime Video (global)"},
                {"clarovideoapp", "com.dla.android", null, "https://www.clarovideo.com/mexico/vcard/homeuser/", "Claro"},
                {"clarovideo", "com.amazon.cloud9", null, "https://www.clarovideo.com/mexico/vcard/homeuser/", "Silk"},
                {"youtube", "com.amazon.firetv.youtube", null, "https://www.youtube.com/watch?v=", "YouTube"}};
        for (String[] link : links) {
            // With checks off, Robolectric records a start even when no installed activity would
            // take it, so the intent can be inspected.
            shadowOf(app).checkActivities(false);
            open("zenvilio://" + link[0] + "/watch/id42");
            Intent started = shadowOf(app).getNextStartedActivity();
            // An explicit component and a bare setPackage both count as aiming at the package.
            String pkg = started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage();
            assertEquals(link[1], pkg);
            assertEquals(link[3] + "id42", link[2] != null ? started.getStringExtra(link[2]) : started.getDataString());

            // With checks on, the unresolved start fails, and the app has to answer with a dialog
            // naming the app it lacks.
            shadowOf(app).checkActivities(true);
            open("zenvilio://" + link[0] + "/watch/id42");
            assertTrue(dialogMessage(), dialogMessage().startsWith(link[4]));
        }
    }

    @Test
    public void apkLinksStartTheSystemInstallerAndUninstaller() throws Exception {
        open("zenvilio://apk/install//sdcard/Download/app.apk");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("file:///sdcard/Download/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        open("zenvilio://apk/uninstall/com.example.app");
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.app", uninstall.getDataString());
    }

    @Test
    public void voiceSearchSendsTheTextToTheMediaCenter() throws Exception {
        try (MockWebServer mediaCenter = new MockWebServer()) {
            mediaCenter.enqueue(new MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":0,\"result\":\"OK\"}"));
            mediaCenter.start(8080);
            Activity search = open("zenvilio://search/voice");
            EditText field = search.findViewById(R.id.editText_search);
            // Quotes and non-ASCII letters check that the text survives JSON escaping and UTF-8
            // unchanged.
            field.setText("el \"niño\" año");
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            JSONObject sent = new JSONObject(mediaCenter.takeRequest().getBody().readUtf8());
            assertEquals("Input.SendText", sent.getString("method"));
            assertEquals("el \"niño\" año", sent.getJSONObject("params").getString("text"));
            assertTrue(waitFor(search::isFinishing));
        }
    }

    @Test
    public void voiceSearchWithoutTheWebServerAsksToEnableIt() throws Exception {
        // Nothing listens on port 8080 here, so the search cannot reach the media center.
        Activity search = open("zenvilio://search/voice");
        search.findViewById(R.id.button_search).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(app.getString(R.string.enable_web_server), dialogMessage());
    }
}
