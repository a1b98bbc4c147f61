/*
 * Drives the notifications screen of HomeActivity after login. The group1 list is filled with two
 * rows. Clicking a row that has a tracker opens the vehicle screen, and Clear marks the user's
 * notifications read on the backend and empties the list. Further cases cover an expired token, a
 * missing expiry, a refused refresh and a refused token. Each of these must either refresh the
 * session or leave the list empty. The helpers wait on asynchronous replies with await, so each
 * assertion reads a view only after it has been filled.
 */
package jallario.com.track;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import jallario.com.track.activities.HomeActivity;
import jallario.com.track.activities.Session_management;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTest {

    /**
     * Waits for the map view, so the home screen has finished its first setup before any menu item
     * is clicked.
     */
    private static HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> home.findViewById(R.id.map) != null);
        return home;
    }

    /**
     * Waits until the list holds exactly two rows; a screen showing any other count never
     * satisfies this wait.
     */
    static HomeActivity notifications(HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.notifications);
        await(() -> home.findViewById(R.id.group1) != null
                && ((ListView) home.findViewById(R.id.group1)).getAdapter().getCount() == 2);
        return home;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void assertClearedOnServerAndScreen(HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.clear);
        ListView list = home.findViewById(R.id.group1);
        // Clear answers asynchronously, so wait for both its toast and the emptied adapter before
        // asserting either.
        await(() -> ShadowToast.getTextOfLatestToast() != null && list.getAdapter().getCount() == 0);
        assertEquals("Cleared all notifications....", ShadowToast.getTextOfLatestToast());
        for (JsonElement n : backend.data.getAsJsonArray("notifications")) {
            String user = n.getAsJsonObject().get("user").getAsString();
            // read must equal whether the owner is alice: all of alice's notifications become
            // read, and every other user's stays unread.
            assertEquals(user.equals("alice"), n.getAsJsonObject().get("read").getAsBoolean());
        }
    }

    @Test
    public void listsOpensAndClearsNotifications() throws Exception {
        login("alice", "alice-pass");
        HomeActivity home = notifications(home());
        ListView list = home.findViewById(R.id.group1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Geofence", text(row, R.id.notif_title));
        assertEquals("UBB 456B left its geofence", text(row, R.id.notif_body));
        assertEquals("2026-12-17 @ 08:30:12", text(row, R.id.notif_date));
        row.performClick();
        // The first row carries a tracker, so its click must start the vehicle screen for tracker
        // "8".
        assertVehicleOpened("8", "UBB 456B(-", "true");

        // A notification without a tracker opens nothing.
        list.getAdapter().getView(1, null, list).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        assertClearedOnServerAndScreen(home);
    }

    @Test
    public void expiredTokenIsRefreshedAndUsedForClear() throws Exception {
        login("alice", "alice-pass");
        HomeActivity home = home();
        // The stored expiry is moved into the past and the token replaced by one the server never
        // issued, so opening notifications has to refresh first.
        Session_management ses = expiresIn(-60000);
        ses.tok("Bearer expired");
        notifications(home);
        // The refresh writes a fresh Bearer token into the session, and the Clear below must
        // succeed with it.
        assertTrue(ses.getUserDetails().get("token").matches("Bearer [0-9a-f]{32}"));
        assertClearedOnServerAndScreen(home);
    }

    @Test
    public void missingExpiryRefusedRefreshAndLeavingBeforeClear() throws Exception {
        login("alice", "alice-pass");
        HomeActivity home = home();
        Session_management ses = new Session_management(RuntimeEnvironment.getApplication());
        // Removing expir leaves a session without an expiry; opening notifications must still
        // write one back.
        ses.pref.edit().remove("expir").commit();
        notifications(home);
        assertTrue(ses.getUserDetails().get("expir") != null);

        // Back before the Clear reply comes: the server still marks all read.
        shadowOf(home).clickMenuItem(R.id.clear);
        home.onBackPressed();
        settle();
        assertTrue(backend.find("notifications", "user", "alice").get("read").getAsBoolean());

        // With an expired token and the refresh token "revoked", the refresh is refused and the
        // list must end up empty.
        expiresIn(-60000);
        ses.refresh("revoked");
        shadowOf(home).clickMenuItem(R.id.notifications);
        settle();
        assertEquals(0, ((ListView) home.findViewById(R.id.group1)).getAdapter().getCount());

        // A token the server refuses: the list stays empty.
        expiresIn(60000);
        ses.tok("Bearer unknown");
        home.onBackPressed();
        shadowOf(home).clickMenuItem(R.id.notifications);
        settle();
        assertEquals(0, ((ListView) home.findViewById(R.id.group1)).getAdapter().getCount());
    }
}
