/*
 * Builds every request to the app's server from one shared base URL. open joins the URL with a
 * path, checked turns any status other than 200 into an IOException, and login posts a form and
 * reads the whole reply as UTF-8 text. The notification connections come back unopened and
 * unchecked, so their callers read the status themselves.
 */
package tv.zenvilio.zenvilio.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The one place that knows the app's server. */
public class ZenvilioApi {
    /**
     * Public and mutable so tests can point it at a local server; it must end with a slash, since
     * open only appends the path.
     */
    public static String baseUrl = "http://localhost:8000/";

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(baseUrl + path).openConnection();
    }

    private static HttpURLConnection checked(HttpURLConnection connection) throws IOException {
        // Reading the status code is what sends the request; a 404 becomes the message "Server
        // Response Code: 404".
        if (connection.getResponseCode() != 200) {
            throw new IOException("Server Response Code: " + connection.getResponseCode());
        }
        return connection;
    }

    public HttpURLConnection getNotificationConnectionEn() throws IOException {
        return open("notification/en");
    }

    public HttpURLConnection getNotificationConnectionEs() throws IOException {
        return open("notification/es");
    }

    /** POSTs the login form and returns the server's JSON answer. */
    public String login(String username, String password, String serial, String model, String lang) throws IOException {
        String form = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&serial=" + URLEncoder.encode(serial, "UTF-8") + "&model=" + URLEncoder.encode(model, "UTF-8")
                + "&lang=" + URLEncoder.encode(lang, "UTF-8");
        HttpURLConnection connection = open("login");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body has to be written before checked asks for the status, because asking for the
        // status ends the request.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = checked(connection).getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        }
    }

    /** The media-center APK; its length is the connection's content length. */
    public HttpURLConnection getMcApkConnection() throws IOException {
        return checked(open("mc.apk"));
    }
}
