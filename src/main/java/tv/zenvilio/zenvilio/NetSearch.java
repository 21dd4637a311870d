/*
 * Forwards text typed on a search screen to a JSON-RPC service on the local device. Pressing Done
 * or the search button starts a worker thread running sendVoiceSearch. That method acts only when
 * the launching link contains the voice-search prefix: it posts an Input.SendText request and
 * finishes the activity, or shows an error dialog on the UI thread if the request throws.
 */
package tv.zenvilio.zenvilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;

import org.json.JSONObject;

public class NetSearch extends Activity {
    private EditText searchField;
    Button searchButton;

    private void showErrorDialog(String title, String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                NetSearch.this.finish();
            }
        });

        dialog.create().show();
    }

    /**
     * Runs on the worker thread started by onSearch, because OkHttp's execute() blocks. This is
     * also why the error dialog goes through runOnUiThread.
     */
    public void sendVoiceSearch() {
        String zenvilioData = getIntent().getDataString();
        if (zenvilioData.contains("zenvilio://search/voice")) {
            String searchText = searchField.getText().toString();
            OkHttpClient httpClient = new OkHttpClient().newBuilder().build();
            // JSONObject.quote turns the text into a JSON string literal, e.g. He said "hi"
            // becomes "He said \"hi\"". done true marks the input as complete.
            String jsonCmd = "{\"jsonrpc\":\"2.0\",\"id\":0,\"method\":\"Input.SendText\",\"params\":{\"text\":" + JSONObject.quote(searchText) + ",\"done\":true}}";
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(jsonCmd, mediaType);
            Request request = new Request.Builder().url("http://localhost:8080/jsonrpc").method("POST", body).addHeader("Content-Type", "application/json").build();
            try {
                // The response is closed unread to release the connection. Its status code is not
                // inspected; only an IOException leads to the dialog.
                httpClient.newCall(request).execute().close();
                finish();
            } catch (IOException e) {
                // Dialogs must be created on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("", getResources().getString(R.string.enable_web_server));
                    }
                });
                Log.e("err", e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_activity);
        searchButton = findViewById(R.id.button_search);
        searchField = findViewById(R.id.editText_search);
        try {
            // Injects a key event through the shell input command right after the layout is set. A
            // failure to start the process is only printed.
            Runtime.getRuntime().exec("input keyevent 23");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Maps the keyboard's Done action to a click on the search button, so both paths go
        // through onSearch.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Only the search button starts a thread, and every click starts a new one, so repeated clicks
     * send repeated requests.
     */
    public void onSearch(View v) {
        switch (v.getId()) {
            case R.id.button_search:
                new Thread() {
                    public void run() {
                        sendVoiceSearch();
                    }
                }.start();
                break;
        }
    }
}
