/*
 * Streams the server's media-center APK into a file on a background thread and reports start,
 * percent progress and outcome to one listener on the main thread. The result is the IOException
 * that stopped the copy, or null, and onPostExecute picks error or completion from that result.
 * The listener must be set before execute, since onPreExecute calls it unguarded.
 */
package tv.zenvilio.zenvilio.tasks;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import tv.zenvilio.zenvilio.api.ZenvilioApi;

/** Downloads the media-center APK from the app's server into the given file. */
public class ApkDownloadTask extends AsyncTask<File, Integer, IOException> {
    public interface DownloadListener {
        void onDownloadStart();

        void onDownloadError(IOException e);

        void onProgress(int progress);

        void onDownloadComplete(File apkFile);
    }

    private DownloadListener listener;
    private File apkFile;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onDownloadStart();
    }

    @Override
    protected IOException doInBackground(File... files) {
        apkFile = files[0];
        try {
            HttpURLConnection connection = new ZenvilioApi().getMcApkConnection();
            // This is minus one when the server sends no length, and then no progress is
            // published.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apkFile)) {
                byte[] buf = new byte[8192];
                long done = 0;
                // Cancelling stops the copy between chunks; a cancelled task gets onCancelled
                // rather than onPostExecute.
                for (int n; !isCancelled() && (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (length > 0) {
                        // For a 100000-byte file, the first 8192 bytes give 8192 * 100 / 100000 =
                        // 8 percent, rounded down.
                        publishProgress((int) (done * 100 / length));
                    }
                }
            }
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        listener.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(IOException error) {
        if (error != null) {
            listener.onDownloadError(error);
        } else {
            listener.onDownloadComplete(apkFile);
        }
    }
}
