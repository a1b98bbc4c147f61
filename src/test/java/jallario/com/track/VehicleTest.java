/*
 * Tests the vehicle map screen and the Carfence geofence editor, each opened through open with the
 * car_id, car_no and notif extras. MapsActivity must show one marker at the tracker's last
 * position and pass car_id on to Carfence. Carfence draws the vehicle marker and four corner
 * markers and moves the neighbouring corners when one is dragged. On save it stores the box as
 * minimum and maximum latitude and longitude on the backend tracker; on cancel it keeps the box
 * unsaved.
 */
package jallario.com.track;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import jallario.com.track.activities.MapsActivity;
import jallario.com.track.geofence.Carfence;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleTest extends AppTest {

    /**
     * Builds and sets up the activity with all three extras; carNo may be null, as for every
     * Carfence opened here.
     */
    private static <T extends Activity> T open(Class<T> type, String carId, String carNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("car_id", carId).putExtra("car_no", carNo).putExtra("notif", "false");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Carfence fence(String carId) throws Exception {
        Carfence fence = open(Carfence.class, carId, null);
        // Waits until topLeftMarker is set before returning, so callers can read the corner
        // markers at once.
        await(() -> fence.topLeftMarker != null);
        return fence;
    }

    private static void assertAt(double lat, double lng, Marker marker) {
        // The 1e-9 tolerance allows for floating-point rounding of the coordinates.
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);
    }

    @Test
    public void vehicleScreenShowsThePositionAndOpensTheGeofence() throws Exception {
        login("alice", "alice-pass");
        // The two car_no values differ only after the parenthesis, and both must give the same
        // title, snippet and position.
        for (String carNo : new String[]{"UBB 456B(bob)", "UBB 456B(-"}) {
            MapsActivity maps = open(MapsActivity.class, "8", carNo);
            MapView map = maps.findViewById(R.id.map);
            await(() -> map.getMarkers().size() == 1);
            assertEquals("UBB 456B", map.getMarkers().get(0).getTitle());
            // The speed shows four decimals, the same form the location reply sends.
            assertEquals("Speed: 42.5000 km/hr", map.getMarkers().get(0).getSnippet());
            assertAt(0.3201, 32.5702, map.getMarkers().get(0));
            shadowOf(maps).clickMenuItem(R.id.geofence);
            assertEquals("8", started(Carfence.class).getStringExtra("car_id"));
        }
    }

    @Test
    public void draggedCornerIsSavedAsTheFence() throws Exception {
        login("alice", "alice-pass");
        Carfence fence = fence("8");
        assertAt(0.34, 32.56, fence.topLeftMarker);
        assertAt(0.30, 32.60, fence.bottomRightMarker);
        assertEquals("UBB 456B", fence.CarMarker.getTitle());

        MapView map = fence.findViewById(R.id.map);
        // Dragging top-left to (0.35, 32.55) keeps the box rectangular. Top-right takes the new
        // latitude 0.35 with the old right longitude 32.60, and bottom-left keeps the bottom
        // latitude 0.30 with the new longitude 32.55.
        map.dragMarker(fence.topLeftMarker, new LatLng(0.35, 32.55));
        assertAt(0.35, 32.60, fence.topRightMarker);
        assertAt(0.30, 32.55, fence.bottomLeftMarker);
        // Five markers: the vehicle and the four corners.
        assertEquals(5, map.getMarkers().size());

        shadowOf(fence).clickMenuItem(R.id.save);
        ShadowDialog.getLatestDialog().findViewById(R.id.okay).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Geofence"));
        assertEquals("Geofence set for UBB 456B", ShadowToast.getTextOfLatestToast());
        JsonObject stored = backend.find("trackers", "id", "8");
        // The saved fence holds the box's bounds: top 0.35 as max_lt, bottom 0.30 as min_lt, left
        // 32.55 as min_ln and right 32.60 as max_ln.
        assertEquals(0.35, stored.get("max_lt").getAsDouble(), 1e-9);
        assertEquals(0.30, stored.get("min_lt").getAsDouble(), 1e-9);
        assertEquals(32.55, stored.get("min_ln").getAsDouble(), 1e-9);
        assertEquals(32.60, stored.get("max_ln").getAsDouble(), 1e-9);
    }

    @Test
    public void defaultBoxCancelAndTutorial() throws Exception {
        login("alice", "alice-pass");
        Carfence fence = fence("7");
        // Tracker 7 has no fence stored, so a default box is drawn: 0.3236 down to 0.3036 and
        // 32.5711 across to 32.5911, a 0.02 span each way.
        assertAt(0.3236, 32.5711, fence.topLeftMarker);
        assertAt(0.3036, 32.5911, fence.bottomRightMarker);

        shadowOf(fence).clickMenuItem(R.id.save);
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        assertEquals("Geo fence not saved...", ShadowToast.getTextOfLatestToast());
        await(() -> true);
        // Cancelling must leave max_lt null on the backend tracker.
        assertTrue(backend.find("trackers", "id", "7").get("max_lt").isJsonNull());

        shadowOf(fence).clickMenuItem(R.id.howto);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        assertNotNull(tutorial.findViewById(R.id.closeBtn));
    }

    @Test
    public void fenceOfAnUnseenTrackerDrawsNothing() throws Exception {
        login("bob", "bob-pass");
        Carfence fence = open(Carfence.class, "7", null);
        settle();
        // Tracker 7 is not among bob's, so neither the vehicle marker nor any corner is drawn.
        assertNull(fence.CarMarker);
        assertNull(fence.topLeftMarker);
    }
}
