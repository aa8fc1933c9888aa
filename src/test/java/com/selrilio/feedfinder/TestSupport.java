package com.selrilio.feedfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/** Starts the backend stand-in of stubs/ afresh, waits on the main looper, and logs a user in. */
final class TestSupport {
    static final String BACKEND = "http://localhost:8765";
    static final String API_KEY = "feedfinder-android-key";
    private static Process backend;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(TestSupport::stopBackend));
    }

    /** (Re)starts the stand-in from its seed, with the given command-line settings. */
    static void startBackend(String... settings) throws Exception {
        // Analytics hits stay on this machine: dry run logs each hit instead of sending it.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        // A fresh start of the app's process: no venues loaded yet.
        Field venues = VenueManager.class.getDeclaredField("venues");
        venues.setAccessible(true);
        ((Map<?, ?>) venues.get(null)).clear();
        stopBackend();
        List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/server.py", "8765"));
        command.addAll(Arrays.asList(settings));
        backend = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** Starts the stand-in afresh before each test and stops it after. */
    static TestRule backend() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                startBackend();
            }

            @Override
            protected void after() {
                stopBackend();
            }
        };
    }

    static void stopBackend() {
        if (backend != null) {
            backend.destroy();
            try {
                backend.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            backend = null;
        }
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The analytics hits logged since the test began. */
    static String analyticsHits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("Would have sent hit")) hits.append(item.msg).append('\n');
        }
        return hits.toString();
    }

    /** Taps the item with this title in the popup menu on screen. */
    static void chooseFromPopup(String title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) list.performItemClick(null, i, i);
        }
    }

    /** Plays the device: one installed app that takes shared text. */
    static void installShareTarget() {
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Share";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        prefs().edit().putString("share_hashtags", "#venuereviews").commit();
    }

    /** Picks the first app of the share dialog on screen, after checking its row names it. */
    static void shareWithFirstApp() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView apps = dialog.getListView();
        TextView row = (TextView) apps.getAdapter().getView(0, null, apps);
        if (!"Chat".equals(row.getText().toString())) throw new AssertionError("share row shows " + row.getText());
        apps.performItemClick(row, 0, 0);
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.shared_preferences_identifier), 0);
    }

    /** Logs in through the backend, as LoginActivity does, and saves the session and credentials. */
    static void logIn(String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("api_key", API_KEY)
                .put("password", Api.sha1(password + "feedfinder-client-secret"));
        JSONObject user = request("POST", "/api/auth/login/", body).getJSONObject("data").getJSONObject("User");
        prefs().edit().putString("user_id", user.getString("id")).putString("session_key", user.getString("session_key"))
                .putString("email", email).putString("password", body.getString("password")).commit();
    }

    /** The venue as the backend now holds it, asked for as the logged-in user. */
    static JSONObject venueOnServer(int id) throws Exception {
        return request("GET", "/api/android/feedfinder/venue/?api_key=" + API_KEY + "&venue_id=" + id + "&user_id="
                + prefs().getString("user_id", "") + "&session_key=" + prefs().getString("session_key", ""), null).getJSONObject("data");
    }

    /** A GET (query appended) or POST (JSON body) straight to the stand-in, to read what it holds. */
    static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
