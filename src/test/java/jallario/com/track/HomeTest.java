package jallario.com.track;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import jallario.com.track.activities.HomeActivity;
import jallario.com.track.activities.MainActivity;
import jallario.com.track.activities.Session_management;
import jallario.com.track.fragments.allvehicles_frag.My_car_data;
import jallario.com.track.sqlite.MyDBHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    /**
     * Builds a fresh HomeActivity on each call, so a test can open home again after changing the
     * session.
     */
    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Joins the tab titles with ", ", for example "Map View, List View"; an empty string means no
     * tabs have been added yet.
     */
    private static String tabs(HomeActivity home) {
        TabLayout tabs = home.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    /**
     * ShadowDialog keeps only the dialog shown last, so this reads the newest message.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void mapViewShowsEachTrackerAndOpensItsVehicle() throws Exception {
        login("alice", "alice-pass");
        HomeActivity home = home();
        // Tabs appear only after the vehicle reply is handled; waiting for both titles means both
        // of alice's vehicles were loaded.
        await(() -> tabs(home).equals("Map View, List View"));
        MapView map = home.findViewById(R.id.map);
        await(() -> map.getMarkers().size() == 2);
        Marker parked = null;
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals("UAX 123A")) {
                assertEquals("Status : Parked", marker.getSnippet());
                assertEquals(0.3136, marker.getPosition().latitude, 1e-9);
                parked = marker;
            } else {
                assertEquals("UBB 456B", marker.getTitle());
                // The moving tracker's snippet has four decimals and no space before km/hr, a
                // different form from the vehicle screen's snippet.
                assertEquals("42.5000km/hr", marker.getSnippet());
            }
        }
        // The map tab passes "UAX 123A(-" as car_no, not the list tab's label.
        map.clickInfoWindow(parked);
        assertVehicleOpened("7", "UAX 123A(-", "false");
    }

    @Test
    public void listViewLabelsFiltersAndOpensVehicles() throws Exception {
        login("alice", "alice-pass");
        HomeActivity home = home();
        await(() -> home.findViewById(R.id.list) != null);
        ListView list = home.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("UAX 123A(Personal)", ((My_car_data) list.getAdapter().getItem(0)).car);
        assertEquals("UBB 456B(bob)", ((My_car_data) list.getAdapter().getItem(1)).car);

        home.<EditText>findViewById(R.id.search).setText("ubb");
        // The filter result comes later, so the count is awaited instead of asserted at once.
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("UBB 456B(bob)", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        row.performClick();
        assertVehicleOpened("8", "UBB 456B(bob)", "false");
    }

    @Test
    public void oneVehicleGetsOnlyTheMapTab() throws Exception {
        login("bob", "bob-pass");
        // The controller is kept so the same activity can be recreated below.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        await(() -> !tabs(controller.get()).isEmpty());
        assertEquals("Map View", tabs(controller.get()));

        // Turning the phone builds the retained home screen's view again: the vehicles count afresh.
        controller.recreate();
        settle();
        assertEquals("Map View", tabs(controller.get()));
        // After the recreation the stored count is still 1, so the single-tab choice rests on it.
        assertEquals("1", new Session_management(controller.get()).getUserDetails().get("trk_no"));
    }

    @Test
    public void expiryIsReadInAnyLocale() throws Exception {
        login("alice", "alice-pass");
        Session_management ses = new Session_management(RuntimeEnvironment.getApplication());
        String token = ses.getUserDetails().get("token");
        Locale locale = Locale.getDefault();
        // The expiry was written by Date.toString; a French default locale checks that home reads
        // it back without depending on the locale.
        Locale.setDefault(Locale.FRANCE);
        try {
            HomeActivity home = home();
            MapView map = home.findViewById(R.id.map);
            await(() -> tabs(home).equals("Map View, List View") && map.getMarkers().size() == 2);
            NotificationsTest.notifications(home);
            // The stored expiry was read: the token was still good and no screen refreshed it.
            assertEquals(token, ses.getUserDetails().get("token"));
        } finally {
            // Restored in finally so a failed assertion does not leave later tests in the French
            // locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refusedRefreshOrVehicleRequestLeavesHomeEmpty() throws Exception {
        login("alice", "alice-pass");
        HomeActivity first = home();
        await(() -> !tabs(first).isEmpty());
        // An expiry a minute in the past makes home refresh first, and the refresh token "revoked"
        // is not accepted, so no vehicles load.
        Session_management ses = expiresIn(-60000);
        String saved = ses.getUserDetails().get("trklist");
        ses.refresh("revoked");
        HomeActivity home = home();
        settle();
        assertEquals("", tabs(home));

        // With the expiry back in the future no refresh runs, so the unknown access token goes
        // straight to the vehicle request, which is refused.
        expiresIn(60000);
        ses.tok("Bearer unknown");
        HomeActivity again = home();
        settle();
        assertEquals("", tabs(again));
        // The refused reply leaves the cached vehicle list as it was.
        assertEquals(saved, ses.getUserDetails().get("trklist"));
    }

    @Test
    public void dialogsAndRefreshBeforeLoading() throws Exception {
        login("carol", "carol-pass");
        home();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No cars registered to your account\nContact : support@company.example", dialogMessage());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dialog is read at once without await, so home shows it
        // before any request is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home();
        assertEquals("Oopss!!, Looks like there is no Internet Connection .", dialogMessage());
    }

    @Test
    public void expiredTokenIsRefreshedFirst() throws Exception {
        login("alice", "alice-pass");
        Session_management ses = expiresIn(-60000);
        String old = ses.getUserDetails().get("token");
        // The stored token is no longer accepted: only a refreshed one loads the vehicles.
        ses.tok("Bearer expired");
        HomeActivity home = home();
        await(() -> tabs(home).equals("Map View, List View"));
        String token = ses.getUserDetails().get("token");
        assertNotEquals(old, token);
        String row = new MyDBHandler(home, null, null, 1).get_token();
        // The stored SQLite row reads as id, token and refresh token joined by "----", and it must
        // hold the refreshed pair.
        assertEquals("1----" + token + "----" + ses.getUserDetails().get("refresh_token"), row);
    }

    @Test
    public void trackerWithoutPositionShowsToast() throws Exception {
        // The position is removed before login, so the tracker data reaches home without a
        // location.
        backend.find("trackers", "id", "8").remove("location");
        login("bob", "bob-pass");
        home();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No tracker data available to display", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutUserIsSentToLogin() throws Exception {
        HomeActivity home = home();
        // The login screen must be started with FLAG_ACTIVITY_CLEAR_TOP, and home must finish
        // itself.
        assertTrue((started(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(true, home.isFinishing());
    }
}
