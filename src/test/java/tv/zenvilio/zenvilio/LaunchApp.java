/*
 * Holds the Robolectric helpers the other tests share and a walkthrough that boots the app as if
 * from the launcher. The helpers prepare the device, register the media center, start activities
 * through their lifecycle and pump the main looper until background work reports. The launch test
 * follows the chain of started intents for at most five screens, printing each screen's texts,
 * dialog and toast. main runs it outside a test runner and gives an exit code.
 */
package tv.zenvilio.zenvilio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import tv.zenvilio.zenvilio.installer.ApkInstaller;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Not a test: starts the app under Robolectric on a Fire TV, from the manifest's launcher intent, and prints each screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    public static void main(String[] args) {
        // JUnitCore runs the class's one test; failures print their traces and turn into exit code
        // 1.
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A Fire TV whose external storage has its Android/data folder. */
    static void fireTv() {
        // Sets Robolectric's build values so any code reading Build.MODEL or Build.MANUFACTURER
        // sees a TV device.
        ShadowBuild.setModel("AFTMM");
        ShadowBuild.setManufacturer("Amazon");
        // Creates the Android/data folder under external storage, the folder above the app's apk
        // folder.
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
    }

    /** Plays the device's part: the media center at that version code, with a TV launcher activity. */
    static void installMc(int versionCode) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = ApkInstaller.MC_PACKAGE;
        info.versionCode = versionCode;
        pm.installPackage(info);
        ComponentName main = new ComponentName(ApkInstaller.MC_PACKAGE, ApkInstaller.MC_PACKAGE + ".Main");
        // getLeanbackLaunchIntentForPackage finds the activity through its MAIN plus
        // LEANBACK_LAUNCHER filter, so ApkInstaller.createAppLaunchIntent returns an intent that
        // resolves.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Starts an activity as the system does: a screen that finishes in onCreate goes no further. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // A screen that called finish in onCreate stays at created, as the system skips start and
        // resume for it.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for background work to report; false after 10 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of idling plus a 100 ms sleep give the 10-second limit; idling runs the
        // results that background work posted back to the main thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static void printTexts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without an id print no name; empty fields print their hint in brackets
            // instead.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + view.getClass().getSimpleName() + " " + name + ": " + text.getText() + (text.getText().length() == 0 ? " [" + text.getHint() + "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void launch() throws Exception {
        fireTv();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Five screens bound the walk, so a loop of screens that restart each other still ends.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // A start that resolves to another package, or to nothing, ends the walk.
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                System.out.println("Started outside the app: " + intent);
                return;
            }
            Activity activity = launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
            // The one-second sleep lets background tasks finish before the looper runs their
            // results.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            // Finished screens and screens without a window print no texts.
            if (activity.getWindow().peekDecorView() != null && !activity.isFinishing()) {
                printTexts(activity.getWindow().getDecorView());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // The next started intent becomes the next screen; null means the current screen is
            // waiting for input.
            intent = shadowOf(app).getNextStartedActivity();
            System.out.println("Next: " + (intent == null ? "none, the screen waits for the user" : intent.getComponent() != null ? intent.getComponent().getClassName() : intent));
        }
    }
}
