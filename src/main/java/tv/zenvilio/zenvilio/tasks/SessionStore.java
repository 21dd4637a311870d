/*
 * Persists the chosen language and the login credentials with their expiry in a private
 * preferences file named "session".
 */
package tv.zenvilio.zenvilio.tasks;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return prefs.getString("lang", "");
    }

    public void setLanguage(String lang) {
        // commit writes synchronously, so a read right after sees the new value.
        prefs.edit().putString("lang", lang).commit();
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void saveCredentials(String username, String password, long expiry) {
        prefs.edit().putString("username", username).putString("password", password).putLong("expiry", expiry).commit();
    }

    /** A saved user whose expiry (ms since epoch) is still ahead. */
    public boolean isLoggedIn() {
        // An expiry that was never saved reads as 0, which is always in the past; saving now +
        // 60000 keeps the user logged in for one minute.
        return !getUsername().isEmpty() && prefs.getLong("expiry", 0L) > System.currentTimeMillis();
    }
}
