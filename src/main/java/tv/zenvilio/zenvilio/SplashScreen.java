/*
 * Runs at app start: it applies the stored language, checks the device, and then either opens the
 * next screen or first downloads and installs a required APK. onCreate sets up the locale, the
 * layout and the ApkInstaller. onPostCreate then chooses between launchNextScreen and
 * startDownload. The download runs in ApkDownloadTask, which reports back through
 * downloadListener. On completion the install intent starts with request code 1, and
 * onActivityResult checks the outcome before moving on. Every failure path ends in
 * showErrorDialog, whose OK button closes the activity.
 */
package tv.zenvilio.zenvilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import tv.zenvilio.zenvilio.api.NetworkUtils;
import tv.zenvilio.zenvilio.logging.AppLogger;
import tv.zenvilio.zenvilio.installer.ApkInstaller;
import tv.zenvilio.zenvilio.tasks.ApkDownloadTask;
import tv.zenvilio.zenvilio.tasks.SessionStore;

public class SplashScreen extends Activity
{
	/**
	 * Created in onCreate; every later step (prepare, install, launch, cleanup) goes through it,
	 * so it must be set before onPostCreate runs.
	 */
	ApkInstaller installer;
	/**
	 * Held weakly so this activity does not keep the task alive; cancelDownload reads it when the
	 * user backs out.
	 */
	private WeakReference<ApkDownloadTask> downloadTask;
	TextView statusText;
	/**
	 * Bound to the main looper, so each case may update views and show dialogs; unknown codes fall
	 * through to the default Handler behaviour.
	 */
	private Handler messageHandler = new Handler(Looper.getMainLooper())
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// install started
			case 2:
				AppLogger.info(SplashScreen.class.getSimpleName(), "Handler:start install");
				break;
			// install finished
			case 0:
				AppLogger.info(SplashScreen.class.getSimpleName(), "Handler:installed successful");
				// A finished install counts only if the installer reports the component as
				// present; otherwise an error dialog ends the screen.
				if (installer.isMcInstalled())
				{
					AppLogger.debug(SplashScreen.class.getSimpleName(), "Handler install: installed... check user permission");
					// Cleanup of the APK directory is skipped whenever ApkInstaller.skipDownload
					// is set.
					if (!ApkInstaller.skipDownload)
					{
						installer.clearApkDir();
					}
					launchNextScreen();
				}
				else
				{
					AppLogger.warn(SplashScreen.class.getSimpleName(), "onActivityResult: user have NOT have installed apk");
					showErrorDialog("Zenvilio ", "Install Zenvilio Add-ons");
				}
				break;
			// component not installed
			case -2:
				AppLogger.info(SplashScreen.class.getSimpleName(), "Handler:XBMC not installed:");
				showErrorDialog(getResources().getString(R.string.component_not_found),
						getResources().getString(R.string.must_install_component));
				break;
			// install error, details in the "message" extra
			case -1:
				Bundle bundle = msg.getData();
				// Falls back to the generic download-failure text when the message carries no
				// non-empty "message" extra.
				String err = bundle != null ? bundle.getString("message") : null;
				if (err == null || err.isEmpty())
				{
					err = getResources().getString(R.string.download_fails);
				}
				AppLogger.info(SplashScreen.class.getSimpleName(), "Handler:Error " + err);
				String title = getResources().getString(R.string.install_error);
				showErrorDialog(title, err);
				break;
			// connecting to the server
			case 1:
				AppLogger.info(SplashScreen.class.getSimpleName(), "Hanlder:Connecting");
				String statusInfo = getResources().getString(R.string.server_connection);
				if (statusText != null)
				{
					statusText.setText(statusInfo);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * Callbacks from ApkDownloadTask; they write to statusText and rely on onCreate having
	 * assigned it first.
	 */
	private ApkDownloadTask.DownloadListener downloadListener = new ApkDownloadTask.DownloadListener()
	{
		@Override
		public void onDownloadStart()
		{
			String message = getResources().getString(R.string.downloading_update);
			statusText.setText(message);
		}

		@Override
		public void onDownloadError(IOException e)
		{
			String message = getResources().getString(R.string.download_fails);
			showErrorDialog(message, e.getMessage());
		}

		@Override
		public void onProgress(int progress)
		{
			String message = getResources().getString(R.string.downloading_update);
			// For example, progress 42 appends "42%" directly after the localized downloading
			// text.
			statusText.setText(message + String.valueOf(progress) + "%");
		}

		// A null or missing file ends the screen with a toast; otherwise the system install screen
		// starts with request code 1, which onActivityResult matches.
		@Override
        public void onDownloadComplete(File apkFile){			if (apkFile != null && apkFile.exists()){                AppLogger.info(SplashScreen.class.getSimpleName(), "Listener Download onFinish(): INSTALL");                Intent intent = installer.createInstallIntent(apkFile);				startActivityForResult(intent, 1);            }else{                Toast.makeText(getApplicationContext(), "Problema en la descarga del componente", Toast.LENGTH_LONG).show();                finish();            }		}	};
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		super.onActivityResult(requestCode, responseCode, data);
		AppLogger.debug(SplashScreen.class.getSimpleName(), "onActivityResult");
		// request code of the install intent
		if (requestCode == 1)
		{
			if (installer.isMcInstalled())
			{
				AppLogger.debug(SplashScreen.class.getSimpleName(), "onActivityResult: installed... check user permission");
				if (!ApkInstaller.skipDownload)
				{
					installer.clearApkDir();
				}
				launchNextScreen();
			}
			else
			{
				AppLogger.warn(SplashScreen.class.getSimpleName(), "onActivityResult: user have NOT have installed apk");
				finish();
			}
		}
	}

	/**
	 * True only when the model begins with "AFT" and the manufacturer equals the fixed string
	 * exactly.
	 */
	private boolean isAmazonDevice()
	{
		return "AFT".equals(Build.MODEL.substring(0, 3)) && "Amazon".equals(Build.MANUFACTURER);
	}

	/**
	 * Does nothing if no download was started or the weakly held task has already been collected.
	 */
	private void cancelDownload()
	{
		if (downloadTask != null)
		{
			ApkDownloadTask task = downloadTask.get();
			if (task != null)
			{
				task.cancel(true);
			}
		}
	}

	/**
	 * Opens LoginActivity when no session is stored, otherwise the launch intent built by the
	 * installer; finish() runs only after startActivity succeeds, so a missing target leaves this
	 * screen up with an error dialog.
	 */
	private void launchNextScreen()
	{
		SessionStore sessionStore = new SessionStore(this);

		Intent intent = null;
		// Check for a logged-in user before launching the app
		AppLogger.debug(SplashScreen.class.getSimpleName(), "checkUserPermission()");
		if (!sessionStore.isLoggedIn())
		{
			// User is not present...go to login activity
			intent = new Intent(SplashScreen.this, LoginActivity.class);
		}
		else
		{
			intent = installer.createAppLaunchIntent();
		}
		try
		{
			startActivity(intent);
			finish();
		}
		catch (ActivityNotFoundException e)
		{
			showErrorDialog(getResources().getString(R.string.component_not_found),
					getResources().getString(R.string.no_component_installed));
		}
	}	private void startDownload()
	{
		// Checks the network, then the session, then prepares the target file; any failure returns
		// before a task is created.
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			showErrorDialog(getResources().getString(R.string.no_interent_connect),
					getResources().getString(R.string.must_do_internet_connection));			return;
		}
		
		// With no logged-in session no download happens, and launchNextScreen sends the user to
		// LoginActivity instead.
		SessionStore sessionStore = new SessionStore(this);
		if(sessionStore.isLoggedIn() == false){
			launchNextScreen();
			return;
		}		File apkFile;		try
		{
			// prepareApkFile supplies the destination file; if it cannot be created, the error
			// dialog ends the screen before any task starts.
			apkFile = installer.prepareApkFile();		}		catch (IOException e)
		{
			AppLogger.error(SplashScreen.class.getSimpleName(), "downloadXBMC:" + e.getMessage());
			showErrorDialog(getResources().getString(R.string.can_not_create_file), e.getMessage());
			return;
		}				if(sessionStore.isLoggedIn() == true){			ApkDownloadTask task = new ApkDownloadTask();
			// The reference is stored before execute, so cancelDownload can reach the task as soon
			// as it runs.
			downloadTask = new WeakReference<ApkDownloadTask>(task);
			task.setListener(downloadListener);			task.execute(apkFile);		}
	}

	/**
	 * Every error path uses this dialog, and OK finishes the activity, so showing it always ends
	 * the splash flow.
	 */
	private void showErrorDialog(String title, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed()
	{
		// Stops any running download before the default back handling closes the activity.
		cancelDownload();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SessionStore sessionStore = new SessionStore(this);
		// The stored language drives the locale; when none is stored, LanguageActivity is opened
		// and this activity finishes.
		String lang = sessionStore.getLanguage();
		if(lang.equals("")){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			intent.setClassName("tv.zenvilio.zenvilio",
			                    "tv.zenvilio.zenvilio.LanguageActivity");

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			finish();
			startActivity(intent);
		}
		// Sets both the JVM default locale and the resource configuration, so the getString calls
		// below resolve in the chosen language.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
		    getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.activity_splash_screen);
		statusText = findViewById(R.id.textView_splash_info);		
		
		// Created after the layout; onPostCreate and all the callbacks depend on it.
		installer = new ApkInstaller(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// Writes a version marker file under the external storage Android/data folder through
		// LoginActivity.writeFile before any check runs.
		String pathapp = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Android/data";
		File check = new File(pathapp + "/.version");
		LoginActivity.writeFile(check, "2.6");
	
		// On any other device an error dialog is shown, and dismissing it finishes the activity.
		if (this.isAmazonDevice() == false)
		{
			showErrorDialog("", getResources().getString(R.string.only_fire_tv));
			return;
		}
		
		// A download is needed when the component is missing or isMcUpdated reports false;
		// otherwise the flow goes straight to launching.
		if (installer.isMcInstalled() == false || installer.isMcUpdated() == false)
		{
			startDownload();
		}
		else
		{
			launchNextScreen();
		}
		
	}
}
