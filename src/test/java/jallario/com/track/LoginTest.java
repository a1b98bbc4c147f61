/*
 * Checks the login flow under Robolectric. A successful sign-in stores a Bearer token, the profile
 * fields and a future expiry in Session_management, and the token pair in the SQLite row. After
 * that, opening MainActivity goes straight on to HomeActivity. An incomplete or refused form keeps
 * the user on MainActivity with a field error and stores no token.
 */
package jallario.com.track;

import android.widget.EditText;

import jallario.com.track.activities.HomeActivity;
import jallario.com.track.activities.MainActivity;
import jallario.com.track.activities.Session_management;
import jallario.com.track.sqlite.MyDBHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void logsInAndOpensHome() throws Exception {
        login("alice", "alice-pass");
        HashMap<String, String> session = new Session_management(RuntimeEnvironment.getApplication()).getUserDetails();
        // The stored token is the word Bearer, a space and exactly 32 lowercase hex digits; any
        // other form fails the match.
        assertTrue(session.get("token").matches("Bearer [0-9a-f]{32}"));
        assertEquals("alice", session.get("prof"));
        assertEquals("alice", session.get("name"));
        assertEquals("alice@example.com", session.get("email"));
        // expir is read with the Date(String) constructor, so it must be in a form that parser
        // accepts, and it must lie after the current time.
        assertTrue(new java.util.Date(session.get("expir")).after(new java.util.Date()));
        String row = new MyDBHandler(RuntimeEnvironment.getApplication(), null, null, 1).get_token();
        // The database row joins a leading 1, the access token and the refresh token with "----",
        // so both tokens must match the session's values exactly.
        assertEquals("1----" + session.get("token") + "----" + session.get("refresh_token"), row);

        // Already logged in: the home screen opens at once.
        Robolectric.buildActivity(MainActivity.class).setup();
        started(HomeActivity.class);
    }

    @Test
    public void refusedLoginStaysOnTheForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText user = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);

        // Validation runs one field per click, in order: an empty user name is reported first,
        // then an empty password.
        activity.findViewById(R.id.login).performClick();
        assertEquals("Enter your user name", user.getError().toString());

        user.setText("alice");
        activity.findViewById(R.id.login).performClick();
        assertEquals("Enter your password", password.getError().toString());

        password.setText("wrong");
        activity.findViewById(R.id.login).performClick();
        // The refusal arrives asynchronously, so wait until the password error is no longer one of
        // the local "Enter ..." messages before reading it.
        await(() -> password.getError() != null && !password.getError().toString().startsWith("Enter"));
        assertEquals("Invalid credentials given.", password.getError().toString());
        assertFalse(activity.isFinishing());
        // A refused login must neither start another activity nor leave a token in the session.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(new Session_management(activity).getUserDetails().get("token"));
    }
}
