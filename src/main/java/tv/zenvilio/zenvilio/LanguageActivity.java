/*
 * Lets the user pick a language. A click stores the choice in SessionStore and copies it, with the
 * device model, into hidden files under the shared external Android/data directory. It then
 * restarts the app from its launcher entry. writeFile is the helper that produces those files.
 */
package tv.zenvilio.zenvilio;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.zenvilio.zenvilio.tasks.SessionStore;

public class LanguageActivity extends Activity {
    /**
     * Resolved once, when the activity object is constructed; the .lang and .model files are
     * written directly inside this directory.
     */
    public String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data";
    private String deviceModel = Build.MODEL;

    /**
     * Opens the stream without append, so any existing content is replaced by the text in the
     * platform default charset. Every failure is printed and swallowed, so the caller gets no
     * signal whether the write happened.
     */
    public static void writeFile(File file, String text) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The file could not be opened, so there is nothing to write
        if (out == null) {
            return;
        }
        try {
            out.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reacts only to the two language buttons; any other view returns at the default case and
     * never reaches the restart below. Choosing English, for example, stores "en", writes "en" to
     * .lang and writes the model name to .model.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_en:
                new SessionStore(this).setLanguage("en");
                writeFile(new File(externalDir+"/.lang"), "en");
                writeFile(new File(externalDir+"/.model"), deviceModel);
                break;
            case R.id.button_es:
                new SessionStore(this).setLanguage("es");
                writeFile(new File(externalDir+"/.lang"), "es");
                writeFile(new File(externalDir+"/.model"), deviceModel);
                break;
            default:
                return;
        }
        // The package's own launch intent with CLEAR_TOP sends the app back through its launcher
        // activity once the new language is stored.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.finish();
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_activity);
    }
}
