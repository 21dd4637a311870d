package tv.zenvilio.zenvilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class NetPlay extends Activity {
    /**
     * handleDeepLink always passes an empty title; the message comes from a string resource that
     * names what is not installed. Finishing on OK means a failed hand-off never leaves this
     * screen open.
     */
    private void showErrorDialog(String title, String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                NetPlay.this.finish();
            }
        });

        dialog.create().show();
    }

    public void handleDeepLink() {
        // Each branch below uses contains, so a prefix may appear anywhere in the string. Only the
        // first matching branch runs, and if none matches, nothing is started.
        String zenvilioData = getIntent().getDataString();

        if (zenvilioData.contains("zenvilio://netflix/watch")) {
            // replace removes the prefix, trailing slash included, wherever it occurs. For
            // example, a link of this prefix followed by 80012345 yields the id 80012345.
            String netflixId = zenvilioData.replace("zenvilio://netflix/watch/", "");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // An explicit component means only that exact activity can receive the intent. The id
            // travels as an extra, not as data.
            intent.setClassName("com.netflix.ninja", "com.netflix.ninja.MainActivity");
            intent.putExtra("amzn_deeplink_data", netflixId);
            // NEW_TASK starts the target in its own task. setFlags replaces any flags already on
            // the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // finish() runs only if startActivity returns without throwing, so a missing app
                // keeps this activity alive to show the dialog.
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                showErrorDialog("", getResources().getString(R.string.netflix_not_installed));
            }
        }
        else if (zenvilioData.contains("zenvilio://hulu/watch")) {
            String huluId = zenvilioData.replace("zenvilio://hulu/watch/", "");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.hulu.plus", "com.hulu.plus.WKFapplication$WKFactivity");
            // Same pattern as the previous branch: an explicit component, with the id passed under
            // this branch's own extra key.
            intent.putExtra("TheHuluContentId", huluId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                showErrorDialog("", getResources().getString(R.string.hulu_not_installed));
            }
        }
        else if (zenvilioData.contains("zenvilio://amazonprime/watch")) {
            String amazonPlayId = zenvilioData.replace("zenvilio://amazonprime/watch/", "");
            // Here the id is not sent as an extra. It is appended to a fixed URI, which is set as
            // the intent data.
            String playLink = "amzn://apps/android?asin=" + amazonPlayId;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.amazon.avod", "com.amazon.avod.playbackclient.FOS5TvPlaybackActivity");
            intent.setData(Uri.parse(playLink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                showErrorDialog("", getResources().getString(R.string.amazonprime_not_installed));
            }
        }
        else if (zenvilioData.contains("zenvilio://amazonprimeglobal/watch")) {
            String amazonPlayId = zenvilioData.replace("zenvilio://amazonprimeglobal/watch/", "");
            // The target is chosen by package only through setPackage, so the system picks
            // whichever activity in that package handles VIEW for this https URI.
            String playLink = "https://app.primevideo.com/watch?gti=" + amazonPlayId;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage("com.amazon.amazonvideo.livingroom");
            intent.setData(Uri.parse(playLink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                showErrorDialog("", getResources().getString(R.string.amazonprimeglobal_not_installed));
            }
        }
        else if (zenvilioData.contains("zenvilio://clarovideoapp/watch")) {
            String clarovideoId = zenvilioData.replace("zenvilio://clarovideoapp/watch/", "");
            // The two clarovideo branches build the same web URI and differ only in target and
            // error text. This one names an explicit activity. The prefixes do not overlap,
            // because "clarovideoapp/watch" does not contain "clarovideo/watch".
            String playLink = "https://www.clarovideo.com/mexico/vcard/homeuser/" + clarovideoId;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.dla.android", "com.clarovideo.app.ui.activities.SplashActivity");
            intent.setData(Uri.parse(playLink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                showErrorDialog("", getResources().getString(R.string.clarovideo_not_installed));
            }
        }
        else if (zenvilioData.contains("zenvilio://clarovideo/watch")) {
            String clarovideoId = zenvilioData.replace("zenvilio://clarovideo/watch/", "");
            String playLink = "https://www.clarovideo.com/mexico/vcard/homeuser/" + clarovideoId;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Resolved by package alone, like the global branch above, so the package decides
            // which of its activities opens the web URI.
            intent.setPackage("com.amazon.cloud9");
            intent.setData(Uri.parse(playLink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                showErrorDialog("", getResources().getString(R.string.silk_not_installed));
            }
        }
        else if (zenvilioData.contains("zenvilio://youtube/watch")) {
            String youtubeId = zenvilioData.replace("zenvilio://youtube/watch/", "");
            // The id becomes the v query parameter of a watch URL; for example, id abc123 gives
            // the same URL ending in watch?v=abc123.
            String playLink = "https://www.youtube.com/watch?v=" + youtubeId;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage("com.amazon.firetv.youtube");
            intent.setData(Uri.parse(playLink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                showErrorDialog("", getResources().getString(R.string.youtube_not_installed));
            }
        }
        else if (zenvilioData.contains("zenvilio://apk/install")) {
            // Everything after the prefix is taken as a file path. A link ending in
            // install//sdcard/app.apk yields /sdcard/app.apk.
            String appPath = zenvilioData.replace("zenvilio://apk/install/", "");

            File apkLocation = new File(appPath);
            Intent promptInstall = new Intent();
            promptInstall.setAction(Intent.ACTION_VIEW);
            // The package-archive MIME type on a file URI routes the request to the system
            // installer. The read-permission flag and EXTRA_NOT_UNKNOWN_SOURCE travel with it.
            promptInstall.setDataAndType(Uri.fromFile(apkLocation), "application/vnd.android.package-archive");
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            try {
                startActivity(promptInstall);
                finish();
            } catch (ActivityNotFoundException e) {
                // If no installer activity resolves, the dialog asks the user to enable APK
                // installation.
                showErrorDialog("", getResources().getString(R.string.enable_apk_install));
            }
        }
        else if (zenvilioData.contains("zenvilio://apk/uninstall")) {
            String appPackage = zenvilioData.replace("zenvilio://apk/uninstall/", "");
            // ACTION_UNINSTALL_PACKAGE expects a package: URI; for example, com.example.app
            // becomes package:com.example.app.
            appPackage = "package:" + appPackage;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse(appPackage));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                showErrorDialog("", getResources().getString(R.string.error_message));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dispatch happens once, at creation. No layout is set, so the activity either leaves or
        // shows the error dialog.
        handleDeepLink();
    }
}
