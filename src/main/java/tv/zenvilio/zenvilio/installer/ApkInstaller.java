/*
 * Keeps the media center current: it checks the installed package's version, prepares and clears a
 * fixed download file, builds intents to launch or install the app, and streams the file into a
 * PackageInstaller session. The expected order is prepareApkFile, a download into the returned
 * file, then the prompt from createInstallIntent or startInstall, and finally clearApkDir.
 * startInstall reports through the caller's Handler, whose thread also runs the session callback.
 */
package tv.zenvilio.zenvilio.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Finds, launches and installs the media center. */
public class ApkInstaller {
    /** The media center's package and the lowest version code that counts as up to date. */
    public static final String MC_PACKAGE = "tv.zenvilio.mc";
    /**
     * A package with version code 25 is installed but out of date, so isMcUpdated is false for it.
     */
    public static final int MC_MIN_VERSION_CODE = 26;
    /** When set, the APK folder is kept after the install. */
    public static boolean skipDownload = false;

    private final Context context;
    /**
     * Always <external storage>/Android/data/<this package>/apk/mc.apk; prepareApkFile,
     * clearApkDir and startInstall all use this one path.
     */
    private final File apkFile;

    public ApkInstaller(Context context) {
        this.context = context;
        apkFile = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/apk/mc.apk");
    }

    private PackageInfo mcInfo() {
        try {
            return context.getPackageManager().getPackageInfo(MC_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isMcInstalled() {
        return mcInfo() != null;
    }

    public boolean isMcUpdated() {
        PackageInfo info = mcInfo();
        return info != null && info.versionCode >= MC_MIN_VERSION_CODE;
    }

    /** The media center's launch intent; one that no activity takes when it has none. */
    public Intent createAppLaunchIntent() {
        PackageManager pm = context.getPackageManager();
        // The TV launcher entry is tried first, the ordinary launcher entry second.
        Intent intent = pm.getLeanbackLaunchIntentForPackage(MC_PACKAGE);
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage(MC_PACKAGE);
        }
        return intent != null ? intent : new Intent(Intent.ACTION_MAIN).setPackage(MC_PACKAGE);
    }

    /** The system's install prompt for the APK. */
    public Intent createInstallIntent(File apk) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
    }

    /** A fresh, empty file for the download, in external storage where the installer can read it. */
    public File prepareApkFile() throws IOException {
        // The old file is deleted first so that createNewFile can succeed. When something that
        // delete cannot remove, such as a non-empty folder, sits at the path, createNewFile
        // returns false and the IOException is thrown.
        apkFile.getParentFile().mkdirs();
        apkFile.delete();
        if (!apkFile.createNewFile()) {
            throw new IOException("Cannot create " + apkFile);
        }
        return apkFile;
    }

    public void clearApkDir() {
        // listFiles gives null when the folder does not exist, so nothing is deleted then; only
        // entries that delete can remove, files and empty folders, go away.
        File[] files = apkFile.getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static void sendError(Handler handler, String message) {
        // The what value -1 marks the failure; the text travels in the message's data under the
        // key "message".
        Message msg = handler.obtainMessage(-1);
        msg.getData().putString("message", message);
        handler.sendMessage(msg);
    }

    /** Installs the downloaded APK through a PackageInstaller session; tells the handler 2 started, 0 finished, -1 failed. */
    public void startInstall(final Handler handler) {
        handler.sendEmptyMessage(2);
        final PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(MC_PACKAGE);
        try {
            // The callback hears every session on the device, so onFinished ignores other ids and
            // unregisters itself after the first match, sending at most one 0 or -1.
            final int sessionId = packageInstaller.createSession(params);
            packageInstaller.registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int id) {
                }

                @Override
                public void onBadgingChanged(int id) {
                }

                @Override
                public void onActiveChanged(int id, boolean active) {
                }

                @Override
                public void onProgressChanged(int id, float progress) {
                }

                @Override
                public void onFinished(int id, boolean success) {
                    if (id != sessionId) {
                        return;
                    }
                    packageInstaller.unregisterSessionCallback(this);
                    if (success) {
                        handler.sendEmptyMessage(0);
                    } else {
                        sendError(handler, "Install session " + id + " of " + MC_PACKAGE + " failed");
                    }
                }
            }, handler);
            // The file is copied whole into the session under the name mc.apk, with its length
            // declared up front; fsync flushes it before commit.
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apkFile); OutputStream out = session.openWrite("mc.apk", 0, apkFile.length())) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    session.fsync(out);
                }
                // Commit hands the result to a broadcast limited to this package; the request code
                // is the session id, so each session gets its own PendingIntent.
                Intent status = new Intent("tv.zenvilio.zenvilio.INSTALL_STATUS").setPackage(context.getPackageName());
                session.commit(PendingIntent.getBroadcast(context, sessionId, status, 0).getIntentSender());
            }
        } catch (IOException e) {
            // A failure to create, open or write the session reaches the handler as -1 with the
            // exception's message.
            sendError(handler, e.getMessage());
        }
    }
}
