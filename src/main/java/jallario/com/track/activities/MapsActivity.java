/*
 * Shows one vehicle's last reported position and opens its geofence editor. onCreate reads the
 * intent extras and the session token, sets the title, then asks for the map asynchronously. Only
 * onMapReady, once mMap is set, starts the location request, so the marker is never added before a
 * map exists. The reply is JSON text with lat, lng and spd, which becomes one titled marker and a
 * zoom-15 camera move.
 */
package jallario.com.track.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import jallario.com.track.R;
import jallario.com.track.geofence.Carfence;
import jallario.com.track.retrofit.ApiInterface;
import jallario.com.track.retrofit.RestClient;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Vehicle screen, opened with the extras car_id (tracker id), car_no (registration followed by
 * "(" and more) and notif ("true" when opened from a notification). Shows the vehicle's current
 * position; its menu opens the geofence editor for the car.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    String car_id, car_no, notif, access_token;
    GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Bundle extras = getIntent().getExtras();
        // The extras come from the starting screen, as HomeTest's assertVehicleOpened checks;
        // car_id is the tracker id, used both for the location request and for Carfence.
        car_id = extras.getString("car_id");
        car_no = extras.getString("car_no");
        notif = extras.getString("notif");
        // The stored token already holds the whole "Bearer ..." header value from
        // TokenResponse.getToken, so it is sent as it is.
        access_token = new Session_management(this).getUserDetails().get("token");
        // Only the registration before the first "(" becomes the title: "UBB 456B(bob)" gives "UBB
        // 456B", and a car_no with no "(" is kept whole.
        setTitle(car_no.split("\\(")[0]);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Started here rather than in onCreate, because the callback draws on mMap, which exists
        // only from this point.
        location(car_id, access_token);
    }

    public void location(String trk_id, String tok) {
        ApiInterface apiService = RestClient.getClient().create(ApiInterface.class);
        apiService.getUserdata1(trk_id, tok).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String Response1 = response.body();
                // A non-2xx status also lands here, since body() is then null, so a refused
                // request shows the same toast as an empty reply.
                if (Response1 == null) {
                    Toast.makeText(MapsActivity.this, "No tracker data available to display", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    JSONObject jsonobject = new JSONObject(Response1);
                    // A missing lat, lng or spd throws JSONException and nothing is drawn;
                    // {"lat":0.3136,"lng":32.58,"spd":"42.5"} gives a marker with snippet "Speed:
                    // 42.5 km/hr".
                    LatLng cords = new LatLng(jsonobject.getDouble("lat"), jsonobject.getDouble("lng"));
                    // The marker title reuses the screen title, which is the registration cut from
                    // car_no in onCreate.
                    mMap.addMarker(new MarkerOptions().position(cords).title(getTitle().toString())
                            .snippet("Speed: " + jsonobject.getString("spd") + " km/hr"));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cords, 15));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("Error Response", t.toString());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.maps_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.geofence) {
            // Only the tracker id is handed to the geofence editor.
            Intent intent = new Intent(this, Carfence.class);
            intent.putExtra("car_id", car_id);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
