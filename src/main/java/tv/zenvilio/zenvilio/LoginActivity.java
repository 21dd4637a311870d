/*
 * Login screen. On creation it checks connectivity, starts a background thread that fetches a
 * language-specific notice and hands it to the main thread through a Handler, and prefills saved
 * credentials. Pressing login writes user, serial, model and language to hidden files under
 * external Android/data, then runs a LoginTask. The task's listener toggles the progress view; on
 * result code 1 it saves or clears credentials and launches either another app or this app's start
 * screen. A weak reference to the running task lets Back cancel it instead of leaving the screen.
 */
package tv.zenvilio.zenvilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import tv.zenvilio.zenvilio.api.ZenvilioApi;
import tv.zenvilio.zenvilio.api.NetworkUtils;
import tv.zenvilio.zenvilio.logging.AppLogger;
import tv.zenvilio.zenvilio.installer.ApkInstaller;
import tv.zenvilio.zenvilio.tasks.LoginTask;
import tv.zenvilio.zenvilio.tasks.SessionStore;

public class LoginActivity extends Activity {
    /**
     * Held weakly, so the activity does not keep a task alive on its own. It is set on each login
     * click and cleared only by cancelLoginTask.
     */
    private WeakReference<LoginTask> loginTaskRef;
    private CheckBox rememberCheckBox;
    private EditText usernameField, passwordField;
    /**
     * Captured when the activity is constructed and used twice: written to the .device and .model
     * files and passed to LoginTask.
     */
    private String serial = Build.SERIAL;
    private String model = Build.MODEL;
    private ApkInstaller launchHelper;

    /**
     * Base directory for the hidden .user, .device, .model and .lang files, resolved once at
     * construction.
     */
    public String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data";

    /**
     * Behaves like LanguageActivity.writeFile: it truncates and overwrites the file, and prints
     * and swallows every exception.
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
     * Returns true only when a task is still referenced and in the RUNNING state. In that case it
     * interrupts the task with cancel(true) and drops the reference, so a second Back press falls
     * through to the default behaviour. A pending, finished or collected task leaves the reference
     * as it is and returns false.
     */
    private boolean cancelLoginTask() {
        if (loginTaskRef != null) {
            LoginTask loginTask = loginTaskRef.get();
            if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                AppLogger.info(LoginActivity.class.getSimpleName(), "Cancel Login Task: cancelled");
                loginTask.cancel(true);
                loginTaskRef.clear();
                loginTaskRef = null;
                return true;
            }
        }

        return false;
    }

    /**
     * Must run after onCreate has looked up the two fields; called earlier, it would dereference
     * null views.
     */
    private void fillSavedCredentials() {
        final SessionStore sessionStore = new SessionStore(this);

        usernameField.setText(sessionStore.getUsername());
        passwordField.setText(sessionStore.getPassword());
    }

    /**
     * Shown only for the offline case. Its OK button finishes the activity, so the user leaves the
     * screen rather than retrying.
     */
    private void showDialog(String title, String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LoginActivity.this.finish();
            }
        });
        dialog.create().show();
    }

    /**
     * INVISIBLE keeps the form's layout space while the spinner shows. GONE removes the spinner
     * from the layout once loading ends.
     */
    private void setLoading(boolean isLoading) {
        RelativeLayout mainLayout = findViewById(R.id.relativeLayout_login_group);
        ProgressBar progressBar = findViewById(R.id.progressBar_login);

        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // If a running login was cancelled, the form comes back and the screen stays open;
        // otherwise Back closes the screen as usual.
        if (cancelLoginTask())
            setLoading(false);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        launchHelper = new ApkInstaller(this);
        // When offline, the method returns before the fields and the button are wired up, so the
        // only possible action is the dialog, whose OK finishes the activity.
        if (!NetworkUtils.isOnline(this)) {
            showDialog(getResources().getString(R.string.no_interent_connect), getResources().getString(R.string.must_do_internet_connection));
            return;
        }

        // Keeps the soft keyboard hidden when this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The notice fetch does network I/O, so it runs on its own thread. Its results reach the
        // views only through handler.
        new Thread(notifyRunnable).start();

        usernameField = findViewById(R.id.editText_login_username);
        passwordField = findViewById(R.id.editText_login_password);
        rememberCheckBox = findViewById(R.id.checkBox_login_store);
        fillSavedCredentials();

        final Button btn = findViewById(R.id.button_login);
        btn.setOnClickListener(loginClickListener);
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The language is read once, so the .lang file and the task get the same value. The
            // keyboard is hidden before the spinner appears.
            SessionStore sessionStore = new SessionStore(LoginActivity.this);
            String lang = sessionStore.getLanguage();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            // These writes run on the main thread before the task starts, whatever the login
            // result turns out to be.
            writeFile(new File(externalDir+"/.user"), usernameField.getText().toString());
            writeFile(new File(externalDir+"/.device"), serial);
            writeFile(new File(externalDir+"/.model"), model);
            writeFile(new File(externalDir+"/.lang"), lang);
            // The raw field text goes to the task untrimmed; empty username or password values are
            // passed through as they are.
            final LoginTask loginTask = new LoginTask(usernameField.getText().toString(), passwordField.getText().toString(), serial, model, lang);
            loginTaskRef = new WeakReference<>(loginTask);
            // The listener is attached before execute(), so the task has it from the start.
            loginTask.setListener(loginCallback);
            loginTask.execute();
        }
    };

    private LoginTask.LoginListener loginCallback = new LoginTask.LoginListener() {
        @Override
        public void onLoginStart() {
            setLoading(true);
        }

        // The response text is toasted for every code. Only code 1 goes on to store credentials
        // and leave the screen; any other code leaves the form visible for another attempt.
        @Override
        public void onLoginSuccess(int code, String response, long expiryDateTime, String urlSeries, String urlMovies, String urlTV) {
            setLoading(false);

            Toast.makeText(LoginActivity.this, response, Toast.LENGTH_LONG).show();
            if (code == 1) {
                final SessionStore sessionStore = new SessionStore(LoginActivity.this);

                // An unchecked box overwrites stored credentials with empty strings and expiry 0,
                // replacing any login saved earlier.
                if (rememberCheckBox.isChecked()) {
                    sessionStore.saveCredentials(usernameField.getText().toString(), passwordField.getText().toString(), expiryDateTime);
                }
                else {
                    sessionStore.saveCredentials("", "", 0L);
                }
                // When isMcInstalled reports true, control passes to the intent from
                // createAppLaunchIntent; otherwise this app restarts from its launcher entry with
                // CLEAR_TOP.
                if (launchHelper.isMcInstalled()) {
                    Intent launchIntent = launchHelper.createAppLaunchIntent();
                    startActivity(launchIntent);
                    finish();
                } else {
                    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(intent);
                }
            }
        }

        // An I/O failure only restores the form and shows the exception text; loginTaskRef is left
        // until the next click replaces it.
        @Override
        public void onLoginError(IOException exception) {
            setLoading(false);

            Toast.makeText(LoginActivity.this, exception.toString(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Opens LanguageActivity by explicit class name and finishes the login screen.
     * LanguageActivity later restarts the app from its launcher entry.
     */
    public void onLang(View v) {
        switch (v.getId()){
            case R.id.button_lang_icon:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("tv.zenvilio.zenvilio", "tv.zenvilio.zenvilio.LanguageActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(intent);
        }
    }

    /**
     * handler to refresh UI ask original thread
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Code 1 puts the fetched text into the notification view. Code 2 (empty body) changes
            // nothing. Code 3 (fetch failed) toasts a fixed localized message. Any other code goes
            // to the default Handler behaviour.
            switch (message.what) {
                case 1:
                    TextView notification = findViewById(R.id.textView_login_notification);
                    String info = message.getData().getString("msg");
                    notification.setText(info);
                    break;
                case 2:
                    break;
                case 3:
                    String locMsg = LoginActivity.this.getResources().getString(R.string.problem_to_retrieve_noti);
                    Toast.makeText(getApplicationContext(),locMsg,Toast.LENGTH_LONG).show();
                    break;
                default:
                    super.handleMessage(message);
            }
        }

    };
    /**
     * The notify runnable.
     * launching on onCreate
     * init a background thread to fetch httpserver
     * from remote
     */
    public Runnable notifyRunnable = new Runnable() {
        // One 512-char buffer is reused for every read. The body collects in a StringBuilder, so
        // its length is not limited by the buffer.
        private char[] buf = new char[512];

        @Override
        public void run() {
            ZenvilioApi api = new ZenvilioApi();
            SessionStore session = new SessionStore(LoginActivity.this);
            // "es" selects the Spanish notice connection; any other value, including "en", falls
            // through to the English one.
            String lang = session.getLanguage();

            InputStreamReader inputStreamReader;
            try {
                if (lang.equals("es")) {
                    HttpURLConnection connection = api.getNotificationConnectionEs();
                    // The stream is opened before the status is checked. A non-200 code becomes an
                    // IOException, and the catch below reports it as code 3.
                    inputStreamReader = new InputStreamReader(connection.getInputStream());
                    if (connection.getResponseCode() != 200) {
                        AppLogger.warn(LoginActivity.class.getSimpleName(), "notifyRunnable Server Response " + connection.getResponseCode());
                        throw new IOException("Server Response Code: " + connection.getResponseCode());
                    }

                    StringBuilder text = new StringBuilder();
                    // Reads until read returns -1 at end of stream (or 0). For example, a
                    // 1200-char body takes reads of 512, 512 and 176.
                    for (int n; (n = inputStreamReader.read(buf, 0, buf.length)) > 0; ) {
                        text.append(buf, 0, n);
                    }
                    // ret cannot be negative, so an empty body always results in code 2.
                    int ret = text.length();
                    if (ret > 0) {
                        String resHttp = text.toString();
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", resHttp);
                        Message message = new Message();
                        message.what = 1;
                        message.setData(bundle);
                        handler.sendMessage(message);
                    } else if (ret == 0) {
                        handler.sendEmptyMessage(2);
                    }
                    inputStreamReader.close();
                } else {
                    // Same steps as the Spanish branch, against the English connection.
                    HttpURLConnection connectionEn = api.getNotificationConnectionEn();
                    inputStreamReader = new InputStreamReader(connectionEn.getInputStream());
                    if (connectionEn.getResponseCode() != 200) {
                        AppLogger.warn(LoginActivity.class.getSimpleName(), "notifyRunnable Server Response " + connectionEn.getResponseCode());
                        throw new IOException("Server Response Code: " + connectionEn.getResponseCode());
                    }

                    StringBuilder text = new StringBuilder();
                    for (int n; (n = inputStreamReader.read(buf, 0, buf.length)) > 0; ) {
                        text.append(buf, 0, n);
                    }
                    int ret = text.length();
                    if (ret > 0) {
                        String resHttp = text.toString();
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", resHttp);
                        Message message = new Message();
                        message.what = 1;
                        message.setData(bundle);
                        handler.sendMessage(message);
                    } else if (ret == 0) {
                        handler.sendEmptyMessage(2);
                    }
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                // Every failure, whether a connection error or a non-200 status, ends as message 3
                // on the main thread.
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putString("info",e.getMessage());
                Message message = new Message();
                message.what = 3;
                message.setData(bundle);
                handler.sendMessage(message);
            }

        }
    };
}
