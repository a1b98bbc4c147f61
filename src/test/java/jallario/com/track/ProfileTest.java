/*
 * Exercises the profile screen opened from HomeActivity's profile menu item. It shows the user's
 * name, email and a count in result, and it changes the password and the names through dialogs
 * before logging out. fill opens a dialog and types values into its EditTexts in the order of the
 * id array. The dialog's own button then sends the request, and a toast reports the outcome. Other
 * cases check the password dialog's local refusals, a refused vehicles request, a refused refresh
 * that leaves the count empty, and that deleting the push token ends the session.
 */
package jallario.com.track;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import jallario.com.track.activities.HomeActivity;
import jallario.com.track.activities.MainActivity;
import jallario.com.track.activities.Session_management;
import jallario.com.track.fragments.profile_frag.Profile;
import jallario.com.track.sqlite.MyDBHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * Opens the profile on a freshly set up HomeActivity.
     */
    private static HomeActivity profile() throws Exception {
        return profile(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    private static HomeActivity profile(HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.profile);
        // A non-empty result text is taken as the sign that the asynchronous profile load has
        // finished.
        await(() -> home.findViewById(R.id.result) != null
                && ((TextView) home.findViewById(R.id.result)).getText().length() > 0);
        return home;
    }

    /**
     * fields and values are paired by index, so values needs at least as many entries as fields or
     * ArrayIndexOutOfBoundsException is thrown. The latest dialog is returned so the caller can
     * press its button.
     */
    private static Dialog fill(HomeActivity home, int button, int[] fields, String... values) {
        home.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        return dialog;
    }

    /**
     * Old password, new password and its repeat, in the order the calls below pass their values.
     */
    private static final int[] PASSWORDS = {R.id.editText06, R.id.editText6, R.id.editText7};

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Puts an expiry already passed and a token the server never issued into the session; a
     * non-null refresh also replaces the stored refresh token.
     */
    private static void expireToken(String refresh) {
        Session_management ses = expiresIn(-60000);
        ses.tok("Bearer expired");
        if (refresh != null) {
            ses.refresh(refresh);
        }
    }

    @Test
    public void showsUserChangesPasswordAndNamesThenLogsOut() throws Exception {
        login("alice", "alice-pass");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // The token is refreshed when the profile opens; the changes go out with the new one.
        expireToken(null);
        profile(home);
        assertEquals("alice", text(home, R.id.username));
        assertEquals("alice@example.com", text(home, R.id.usermail));
        // result shows the count for alice once the load, including the refresh, has gone through.
        assertEquals("2", text(home, R.id.result));

        fill(home, R.id.pass, PASSWORDS, "alice-pass", "new-pass", "new-pass")
                .findViewById(R.id.closeBtn).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // The toast is not enough on its own: the backend's stored password for alice must have
        // changed too.
        assertEquals("new-pass", backend.find("users", "username", "alice").get("password").getAsString());

        fill(home, R.id.names, new int[]{R.id.editText44, R.id.editText54}, "Ann", "Lee")
                .findViewById(R.id.okBtn).performClick();
        // The password toast stays the latest until the names reply arrives, so wait for a toast
        // starting with "Names".
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Names"));
        assertEquals("Names changed succesfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", backend.find("users", "username", "alice").get("first_name").getAsString());
        // The local user row is rewritten too, joined with "----" as 1, username, email, first
        // name, last name.
        assertEquals("1----alice----alice@example.com----Ann----Lee", new MyDBHandler(home, null, null, 1).getuser());

        home.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue((started(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(new Session_management(home).isLoggedIn());
        assertNull(new Session_management(home).getUserDetails().get("token"));
    }

    @Test
    public void passwordDialogRefusals() throws Exception {
        login("alice", "alice-pass");
        HomeActivity home = profile();
        // An empty new password is refused before any request: the field gets an animation and no
        // toast appears.
        Dialog dialog = fill(home, R.id.pass, PASSWORDS, "alice-pass", "", "x");
        dialog.findViewById(R.id.closeBtn).performClick();
        assertNotNull(dialog.findViewById(R.id.editText6).getAnimation());
        assertNull(ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.editText6)).setText("a");
        dialog.findViewById(R.id.closeBtn).performClick();
        // Once both fields are filled, "a" against "x" differ, so the mismatch error goes on the
        // first new-password field.
        assertEquals("Password dnt Match!!", ((EditText) dialog.findViewById(R.id.editText6)).getError().toString());

        ((EditText) dialog.findViewById(R.id.editText06)).setText("wrong");
        ((EditText) dialog.findViewById(R.id.editText6)).setText("x");
        // Matching new passwords with a wrong old one reach the server, which refuses them, so the
        // stored password stays "alice-pass".
        dialog.findViewById(R.id.closeBtn).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to update password", ShadowToast.getTextOfLatestToast());
        assertEquals("alice-pass", backend.find("users", "username", "alice").get("password").getAsString());
    }

    @Test
    public void vehicleErrorsAndRefusedRefreshLeaveTheCountEmpty() throws Exception {
        login("alice", "alice-pass");
        Session_management ses = new Session_management(RuntimeEnvironment.getApplication());
        String refresh = ses.getUserDetails().get("refresh_token");
        // The server refuses another user's vehicles: no refresh follows.
        ses.prof("bob");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.profile);
        settle();
        assertEquals("", text(home, R.id.result));
        // An unchanged refresh token shows that the 403 reply did not lead to a refresh.
        assertEquals(refresh, ses.getUserDetails().get("refresh_token"));

        ses.prof("alice");
        // Now an expired token with the refresh token "revoked": the refused refresh also leaves
        // result empty.
        expireToken("revoked");
        home.onBackPressed();
        shadowOf(home).clickMenuItem(R.id.profile);
        settle();
        assertEquals("", text(home, R.id.result));
    }

    @Test
    public void deletingThePushTokenLogsOut() throws Exception {
        login("alice", "alice-pass");
        HomeActivity home = profile();
        Profile profile = (Profile) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // delete_tok is called directly with the current token; it must end in MainActivity and a
        // logged-out session.
        profile.delete_tok(new Session_management(home).getUserDetails().get("token"), "push-token");
        started(MainActivity.class);
        assertFalse(new Session_management(home).isLoggedIn());
    }
}
