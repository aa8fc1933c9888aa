/*
 * Each test drives the login or password-reset screen by typing into its fields and clicking
 * submit, then waits for a toast, a finish or a started activity. For network and server errors
 * the backend is stopped and, in the second case, replaced by a bare HTTP server on the same port
 * that answers every request with status 500. Saved session state is read back from the shared
 * preferences.
 */
package com.selrilio.feedfinder;

import static com.selrilio.feedfinder.TestSupport.idleUntil;
import static com.selrilio.feedfinder.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in, the forgotten password screen, and the toasts for server and network errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final TestRule backend = TestSupport.backend();

    /**
     * Returns right after the click without waiting; each caller waits for the outcome it expects.
     */
    private static LoginActivity logInWith(Intent intent, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.login_email_textview)).setText(email);
        ((TextView) login.findViewById(R.id.login_password_textview)).setText(password);
        login.findViewById(R.id.login_submit).performClick();
        return login;
    }

    private static Intent loginIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    @Test
    public void loginSavesTheSessionWelcomesTheUserAndOpensHome() throws Exception {
        LoginActivity login = logInWith(loginIntent(), "alice@example.com", "alice-pass");
        idleUntil(login::isFinishing);
        assertEquals("Welcome back, alice!", ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs().getString("user_id", null));
        // The session key is expected to be 32 characters, and the stored password is the SHA-1 of
        // the typed password followed by the client secret, not the password itself.
        assertEquals(32, prefs().getString("session_key", "").length());
        assertEquals(Api.sha1("alice-pass" + login.getString(R.string.api_client_secret)), prefs().getString("password", null));
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginThenOpensTheVenueReturnsOrReportsSuccessAsItsCallerAsked() throws Exception {
        // What follows login depends on the extras: an id opens that venue, latitude and longitude
        // finish with no new screen, and a session timeout returns a result instead.
        LoginActivity forVenue = logInWith(loginIntent().putExtra("id", 2), "bob@example.com", "bob-pass");
        idleUntil(forVenue::isFinishing);
        Intent venue = shadowOf(forVenue).getNextStartedActivity();
        assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals(2, venue.getIntExtra("id", 0));

        LoginActivity forAddVenue = logInWith(loginIntent().putExtra("latitude", "54.97").putExtra("longitude", "-1.61"), "bob@example.com", "bob-pass");
        idleUntil(forAddVenue::isFinishing);
        assertNull(shadowOf(forAddVenue).getNextStartedActivity());

        LoginActivity afterTimeout = logInWith(loginIntent().putExtra("session_timeout", true), "bob@example.com", "bob-pass");
        idleUntil(afterTimeout::isFinishing);
        // The result code is Api.LOGIN_REQUEST rather than RESULT_OK, with success set in the
        // result intent.
        assertEquals(Api.LOGIN_REQUEST, shadowOf(afterTimeout).getResultCode());
        assertTrue(shadowOf(afterTimeout).getResultIntent().getBooleanExtra("success", false));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndSavesNothing() throws Exception {
        LoginActivity login = logInWith(loginIntent(), "alice@example.com", "guess");
        // The toast text is the server's own message; a refused login leaves the screen open and
        // stores no session key.
        idleUntil(() -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("session_key"));
    }

    @Test
    public void networkAndServerErrorsShowTheirToasts() throws Exception {
        TestSupport.stopBackend();
        logInWith(loginIntent(), "alice@example.com", "alice-pass");
        // A plain activity, used only to read the expected error strings from resources.
        Activity context = Robolectric.setupActivity(Activity.class);
        idleUntil(() -> context.getString(R.string.network_error_connection).equals(ShadowToast.getTextOfLatestToast()));

        // Binds the port the backend's links use, so the login request reaches this server once
        // the backend is stopped.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        failing.createContext("/", exchange -> {
            // The request body is read fully before replying, and the declared length 2 matches
            // the two bytes of {} written after it.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        failing.start();
        try {
            logInWith(loginIntent(), "alice@example.com", "alice-pass");
            idleUntil(() -> context.getString(R.string.network_error_server).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopping with no delay frees the port for later tests, even when the wait above
            // fails.
            failing.stop(0);
        }
    }

    @Test
    public void forgottenPasswordSendsTheResetThenThanksAndCloses() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.login_forgot).performClick();
        Intent forgotten = shadowOf(login).getNextStartedActivity();
        ForgottenPasswordActivity reset = Robolectric.buildActivity(ForgottenPasswordActivity.class, forgotten).setup().get();
        ((TextView) reset.findViewById(R.id.forgotten_password_email_textview)).setText("nobody@example.com");
        reset.findViewById(R.id.forgotten_password_submit).performClick();
        // An unknown address gets the server's message and the screen stays open for another try;
        // a known one finishes with the app's thank-you string.
        idleUntil(() -> "No account uses that email address.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());

        ((TextView) reset.findViewById(R.id.forgotten_password_email_textview)).setText("carol@example.com");
        reset.findViewById(R.id.forgotten_password_submit).performClick();
        idleUntil(reset::isFinishing);
        assertEquals(reset.getString(R.string.forgotten_password_submit_msg), ShadowToast.getTextOfLatestToast());
    }
}
