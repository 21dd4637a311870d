/*
 * Sends the login form through ZenvilioApi off the main thread, then turns the parsed JSON reply
 * into the listener's success call or an error call. doInBackground returns either a JSONObject or
 * an IOException, and onPostExecute branches on that type.
 */
package tv.zenvilio.zenvilio.tasks;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import tv.zenvilio.zenvilio.api.ZenvilioApi;

/** Logs in against the app's server; the listener hears of it on the main thread. */
public class LoginTask extends AsyncTask<Void, Void, Object> {
    public interface LoginListener {
        void onLoginStart();

        void onLoginSuccess(int code, String response, long expiryDateTime, String urlSeries, String urlMovies, String urlTV);

        void onLoginError(IOException exception);
    }

    private final String username, password, serial, model, lang;
    private LoginListener listener;

    public LoginTask(String username, String password, String serial, String model, String lang) {
        this.username = username;
        this.password = password;
        this.serial = serial;
        this.model = model;
        this.lang = lang;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The listener must be set before execute, or this call throws.
        listener.onLoginStart();
    }

    /** The server's JSON answer, or the IOException that stopped it. */
    @Override
    protected Object doInBackground(Void... params) {
        try {
            return new JSONObject(new ZenvilioApi().login(username, password, serial, model, lang));
        } catch (IOException e) {
            return e;
        } catch (JSONException e) {
            // A reply that is not a JSON object is wrapped, so the listener only ever sees
            // IOException.
            return new IOException("Bad server response", e);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof IOException) {
            listener.onLoginError((IOException) result);
            return;
        }
        JSONObject json = (JSONObject) result;
        // Missing keys do not fail: opt gives 0 for code and expiry and an empty string for the
        // text fields.
        listener.onLoginSuccess(json.optInt("code"), json.optString("response"), json.optLong("expiry"),
                json.optString("urlSeries"), json.optString("urlMovies"), json.optString("urlTV"));
    }
}
