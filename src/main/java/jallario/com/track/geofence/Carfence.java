/*
 * Shows one vehicle's last reported position and its rectangular geofence on a Google map, lets
 * the user drag the fence's four corners, and uploads the new bounds. onCreate starts the map load
 * and the Cardata request together. Cardata's reply stores the car's position and heading and then
 * calls Fencedata. Fencedata's reply sets the four bounds and draws the car and the fence if the
 * map is ready; otherwise onMapReady draws them. The bounds live in four shared fields (xlat,
 * mlat, xlng, mlng) that the drag handler, both drawing methods and the save dialog read or write.
 */
package jallario.com.track.geofence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import jallario.com.track.R;
import jallario.com.track.activities.Session_management;
import jallario.com.track.retrofit.ApiInterface;
import jallario.com.track.retrofit.RestClient;
import jallario.com.track.retrofit.cardetails;
import jallario.com.track.sqlite.MyDBHandler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own map-click, long-click and marker-drag listener, so every map event reaches the
 * methods below and works on the same fence fields.
 */
public class Carfence extends AppCompatActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {


    /**
     * Null until onMapReady runs; Fencedata's reply checks it to decide whether it can draw now or
     * must leave drawing to onMapReady.
     */
    private GoogleMap myMap;

    /**
     * Request code passed to the Play services error dialog in onResume.
     */
    final int RQS_GooglePlayServices = 1;

    Dialog myDialog;
    /**
     * Fence bounds: xlat is the top (maximum) latitude, mlat the bottom (minimum), xlng the right
     * (maximum) longitude and mlng the left (minimum). Each corner marker takes one latitude and
     * one longitude from these, so moving a corner changes two of them. Fencedata's reply replaces
     * these starting values.
     */
    public double xlat = 0.283025;
    public double mlat = 0.281015;
    public double xlng = 32.610245;
    public double mlng = 32.600145;

    /**
     * Raw strings from the two server replies; Minlt stays null until a fence reply is parsed, and
     * onMapReady uses that as its sign that the fence has arrived.
     */
    String latit, longi, speed, mileage, dcn, access_token, Maxlt, Minlt, Maxln, Minln;
    /**
     * The four corner markers and the polygon are always created and removed together, so a
     * non-null topRightMarker means all five exist.
     */
    public Marker topLeftMarker;
    public Marker topRightMarker;
    public Marker bottomLeftMarker;
    public Marker bottomRightMarker;
    String mydat;
    String address, tracker_id;
    /**
     * The car's last position, set by Cardata's reply before Fencedata is called.
     */
    LatLng mLatLng = null;
    public Marker CarMarker;
    /**
     * Heading parsed from the dcn field and used as the car marker's rotation.
     */
    Float dnce;
    String mycarid;
    boolean markerClicked;
    Polygon polygon;
    String vehi, vehi_id;
    Session_management ses;
    /**
     * Used only by delete_tok, which drops a table through dropTable_fire on logout.
     */
    MyDBHandler sqlite = new MyDBHandler(this, null, null, 1);


    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
        changeBackArrowColor();
        Window window = this.getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and the translucent flag cleared for
        // setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The activity must be started with a "car_id" extra; if it was started with no extras at
        // all, getExtras() returns null and this line throws.
        mycarid = getIntent().getExtras().getString("car_id");
        ses = new Session_management(Carfence.this);
        HashMap<String, String> userDetails = ses.getUserDetails();
        // This session token goes with every server call made from this screen.
        access_token = userDetails.get("token");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously while Cardata runs in parallel. The fence is drawn by
        // whichever of the two comes last: Fencedata's reply or onMapReady.
        mapFragment.getMapAsync(Carfence.this);

        Toast.makeText(getApplicationContext(), "Retrieving Geo fence... ", Toast.LENGTH_LONG).show();
        // Cardata chains into Fencedata, so the fence is requested only after the car's position
        // is known.
        Cardata(mycarid, access_token);
        markerClicked = false;

    }

    /**
     * Asks the server to delete the token pair. On any HTTP reply, error statuses included, it
     * clears local login state: it drops the table, stores hasLoggedIn as false in MyPrefsFile and
     * logs out through Session_management. A network failure is only logged.
     */
    public void delete_tok(String tok, String fire_tok) {
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);

        Call<String> call1 = apiService1.delete_token(tok, fire_tok);


        call1.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                sqlite.dropTable_fire();
                SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("hasLoggedIn", false);
                // commit writes synchronously, so the flag is stored before logoutUser runs.
                editor.commit();
                ses = new Session_management(Carfence.this);
                ses.logoutUser();

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("Error Response", t.toString());

            }
        });
    }

    @SuppressLint("NewApi")
    protected void changeBackArrowColor() {
        final Drawable upArrow;
        if (Build.VERSION.SDK_INT >= 21) {
            upArrow = getResources().getDrawable(R.drawable.bckarrow, null);

        } else {
            upArrow = getResources().getDrawable(R.drawable.bckarrow);
        }

        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.liveview_menu2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                showDialog();

                break;
            case R.id.howto:
                showtutorialDialog();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume; getErrorDialog can return null when the user cannot
        // resolve the error, hence the null check before showing it.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, Carfence.this, RQS_GooglePlayServices);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }




    @Override
    public void onMapClick(LatLng point) {
        myMap.animateCamera(CameraUpdateFactory.newLatLng(point));
        markerClicked = false;

    }

    @Override
    public void onMapLongClick(LatLng point) {


    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }


    @Override
    public void onMarkerDragEnd(Marker marker) {

        if (marker.getTag().equals("topLeft")) {
            xlat = marker.getPosition().latitude;
            mlng = marker.getPosition().longitude;


            drawMarkers();
        } else if (marker.getTag().equals("topRight")) {
            xlat = marker.getPosition().latitude;
            xlng = marker.getPosition().longitude;


            drawMarkers();
        } else if (marker.getTag().equals("bottomLeft")) {
            mlat = marker.getPosition().latitude;
            mlng = marker.getPosition().longitude;

            drawMarkers();
        } else if (marker.getTag().equals("bottomRight")) {
            mlat = marker.getPosition().latitude;
            xlng = marker.getPosition().longitude;


            drawMarkers();
        }

    }

    /**
     * Uploads only when the user presses okay, sending the bounds as they are at that moment. The
     * title uses the registration from Cardata's reply. Cancel just dismisses the dialog and shows
     * a toast.
     */
    private void showDialog() {

        myDialog = new Dialog(this);

        myDialog.setContentView(R.layout.save_fence);
        myDialog.setCancelable(true);
        myDialog.setTitle("GeoFence for " + vehi);

        final Button save = myDialog.findViewById(R.id.okay);


        final Button cancel = myDialog.findViewById(R.id.closeBtn);


        myDialog.show();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addFencedata takes (min lat, max lat, min lng, max lng), which is why mlat comes
                // before xlat here.
                addFencedata(mycarid, access_token, mlat, xlat, mlng, xlng);
                myDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                myDialog.dismiss();

                Toast.makeText(getApplicationContext(), "Geo fence not saved...", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onMarkerDragStart(Marker marker) {


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        myMap = googleMap;
        myMap.setOnMapClickListener(this);
        myMap.setOnMapLongClickListener(this);
        myMap.setOnMarkerDragListener(this);
        // Either the fine or the coarse location permission is enough to show the user's own
        // location; the corners can be dragged without one.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            myMap.setMyLocationEnabled(true);
            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);


        }
        // The fence came before the map: draw it now.
        if (Minlt != null) {
            updateMarker(mLatLng);
        }
    }

    /**
     * Rebuilds the four draggable corner markers and the outline polygon from the current bounds,
     * then pans to the top-left corner. Removing the old set first keeps only one set on the map.
     */
    public void drawMarkers() {
        if (topRightMarker != null) {
            topRightMarker.remove();
            topLeftMarker.remove();
            bottomRightMarker.remove();
            bottomLeftMarker.remove();
            polygon.remove();


        }
        final LatLng topLeft = new LatLng(xlat, mlng);
        final LatLng topRight = new LatLng(xlat, xlng);
        final LatLng bottomLeft = new LatLng(mlat, mlng);
        final LatLng bottomRight = new LatLng(mlat, xlng);
        updateCamera(topLeft);

//Get the drawable
        BitmapDescriptor icon2 =
                BitmapDescriptorFactory.fromResource(R.drawable.sako);

        topLeftMarker = myMap.addMarker(new MarkerOptions()
                .position(topLeft)
                .draggable(true));
        topLeftMarker.setTag("topLeft");
        topLeftMarker.setIcon(icon2);

        topRightMarker = myMap.addMarker(new MarkerOptions()
                .position(topRight)
                .draggable(true));
        topRightMarker.setTag("topRight");
        topRightMarker.setIcon(icon2);

        bottomLeftMarker = myMap.addMarker(new MarkerOptions()
                .position(bottomLeft)
                .draggable(true));
        bottomLeftMarker.setTag("bottomLeft");
        bottomLeftMarker.setIcon(icon2);

        bottomRightMarker = myMap.addMarker(new MarkerOptions()
                .position(bottomRight)
                .draggable(true));
        bottomRightMarker.setTag("bottomRight");
        bottomRightMarker.setIcon(icon2);

        // Points go top-left, top-right, bottom-right, bottom-left, so the outline follows the
        // rectangle's edge instead of crossing itself.
        polygon = myMap.addPolygon(new PolygonOptions()
                .add(topLeft, topRight, bottomRight, bottomLeft)
                .strokeColor(Color.BLACK));


    }

    /**
     * Replaces the car marker at the given position, titled with the registration, with the speed
     * in its snippet and rotated by the heading. It then redraws the fence the same way
     * drawMarkers does. It needs myMap, which is why both callers check for the map or the fence
     * first.
     */
    private void updateMarker(LatLng mLatLng) {

        //delete old marker
        if (CarMarker != null) {
            CarMarker.remove();
        }

        CarMarker = myMap.addMarker(new MarkerOptions().position(mLatLng)
                .title(vehi).snippet("Speed:" + speed + " km/hr"));
        // An integer tag, unlike the corners' string tags, so no branch of the drag handler can
        // mistake the car for a corner.
        CarMarker.setTag(0);
        CarMarker.setIcon(bitmapDescriptorFromVector(this));
        CarMarker.setRotation(dnce);

        if (topRightMarker != null) {
            topRightMarker.remove();
            topLeftMarker.remove();
            bottomRightMarker.remove();
            bottomLeftMarker.remove();
            polygon.remove();


        }
        final LatLng topLeft = new LatLng(xlat, mlng);
        final LatLng topRight = new LatLng(xlat, xlng);
        final LatLng bottomLeft = new LatLng(mlat, mlng);
        final LatLng bottomRight = new LatLng(mlat, xlng);
        updateCamera(topLeft);

//Get the drawable
        BitmapDescriptor icon2 =
                BitmapDescriptorFactory.fromResource(R.drawable.sako);

        topLeftMarker = myMap.addMarker(new MarkerOptions()
                .position(topLeft)
                .draggable(true));
        topLeftMarker.setTag("topLeft");
        topLeftMarker.setIcon(icon2);

        topRightMarker = myMap.addMarker(new MarkerOptions()
                .position(topRight)
                .draggable(true));
        topRightMarker.setTag("topRight");
        topRightMarker.setIcon(icon2);

        bottomLeftMarker = myMap.addMarker(new MarkerOptions()
                .position(bottomLeft)
                .draggable(true));
        bottomLeftMarker.setTag("bottomLeft");
        bottomLeftMarker.setIcon(icon2);

        bottomRightMarker = myMap.addMarker(new MarkerOptions()
                .position(bottomRight)
                .draggable(true));
        bottomRightMarker.setTag("bottomRight");
        bottomRightMarker.setIcon(icon2);

        polygon = myMap.addPolygon(new PolygonOptions()
                .add(topLeft, topRight, bottomRight, bottomLeft)
                .strokeColor(Color.BLACK));
    }

    private void updateCamera(LatLng mLatLng) {

        // The zoom is fixed at 10, so each redraw resets any zoom the user chose.
        myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 10f));
    }


    /**
     * Fetches the car's latest record. The reply is JSON with the registration and id under
     * trk.vehicle, and the position, speed, mileage and heading (dcn) at the top level.
     * Coordinates arrive as text and are parsed to doubles. Any missing key throws JSONException,
     * which is only printed, so Fencedata is not called and nothing is drawn.
     */
    public void Cardata(final String id, final String tok) {
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);

        Call<String> call1 = apiService1.getUserdata1(id, tok);


        call1.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // An error status, or a tracker with no data, has no body: nothing is drawn.
                String Response1 = response.body();
                if (Response1 == null) {
                    return;
                }

                try {
                    JSONObject jsonobject = new JSONObject(Response1);
                    JSONObject trk = jsonobject.getJSONObject("trk");
                    JSONObject vehicle = trk.getJSONObject("vehicle");
                    vehi = vehicle.getString("reg");
                    vehi_id = vehicle.getString("id");
                    assert jsonobject != null;
                    longi = jsonobject.getString("lng");
                    latit = jsonobject.getString("lat");
                    speed = jsonobject.getString("spd");
                    mileage = jsonobject.getString("mlg");
                    dcn = jsonobject.getString("dcn");
                    dnce = Float.valueOf(dcn);
                    tracker_id = mydat;

                    mLatLng = new LatLng(Double.parseDouble(latit), Double.parseDouble(longi));

                    // Called only after latit and longi are set, because Fencedata's default box
                    // is built from them.
                    Fencedata(id, tok);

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

    /**
     * Fetches the stored fence for the car and turns its four bound strings into the bound fields,
     * reading them as the text "null" when no fence has been stored.
     */
    public void Fencedata(final String id, String tok) {
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);

        Call<String> call1 = apiService1.getfence(id, tok);


        call1.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String Response1 = response.body();
                // An error status has no body: nothing is drawn.
                if (Response1 == null) {
                    return;
                }

                try {
                    JSONObject jsonobject = new JSONObject(Response1);


                    Maxln = jsonobject.getString("max_ln");
                    Minln = jsonobject.getString("min_ln");

                    Maxlt = jsonobject.getString("max_lt");
                    Minlt = jsonobject.getString("min_lt");


                    // No fence stored yet: default to a small box around the car
                    if (Maxln.equals("null") && Minln.equals("null") && Maxlt.equals("null") && Minlt.equals("null")) {
                        // Example: with the car at lat 0.28 and lng 32.60, this gives latitudes
                        // 0.27 to 0.29 and longitudes 32.59 to 32.61, a box 0.02 degrees on each
                        // side.
                        xlat = Double.parseDouble(latit) + 0.01;
                        mlat = (Double.parseDouble(latit) - 0.01);
                        xlng = (Double.parseDouble(longi) + 0.01);
                        mlng = (Double.parseDouble(longi) - 0.01);

                    } else {
                        // The max values feed the top and right sides, the min values the bottom
                        // and left.
                        xlat = Double.parseDouble(Maxlt);
                        mlat = Double.parseDouble(Minlt);
                        xlng = (Double.parseDouble(Maxln));
                        mlng = (Double.parseDouble(Minln));
                    }
                    // Drawing waits until here so the car and the fence appear together once both
                    // responses are in. Before this point the map shows neither; if the map is not
                    // ready yet, onMapReady draws them.
                    if (myMap != null) {
                        updateMarker(mLatLng);
                    }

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

    /**
     * Packs the bounds into a cardetails body and sends it with the car id and token. Only a 200
     * reply shows a confirmation; other statuses show nothing, and a network failure is only
     * logged.
     */
    public void addFencedata(String id, final String tok, double mint, double maxt, double minl, double maxl) {

        cardetails cars = new cardetails();
        cars.max_ln = maxl;
        cars.max_lt = maxt;
        cars.min_ln = minl;
        cars.min_lt = mint;


        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);

        Call<String> call1 = apiService1.setfence(id, cars, tok);


        call1.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() == 200) {

                    Toast.makeText(getApplicationContext(), "Geofence set for " + vehi, Toast.LENGTH_LONG).show();

                }


            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("Error Response", t.toString());

            }
        });
    }


    /**
     * Inflates the tutorial layout into an AppAlertDialog-styled alert and sets its window width
     * to MATCH_PARENT so it spans the screen; the layout's closeBtn dismisses it.
     */
    private void showtutorialDialog() {

        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.AppAlertDialog);

        LayoutInflater inflater = this.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.tutorial, null);

        b.setCancelable(true).setView(dialogLayout);
        final AlertDialog aboutDialog = b.create();


        WindowManager.LayoutParams wmlp = aboutDialog.getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        aboutDialog.getWindow().setAttributes(wmlp);

        final Button closeBtn = dialogLayout.findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                aboutDialog.dismiss();

            }
        });

        aboutDialog.show();
    }

    /**
     * Marker icons take bitmaps, so the car drawable is drawn onto an ARGB_8888 bitmap at its
     * intrinsic size. setBounds comes first because a drawable draws only inside its bounds.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context) {
        Drawable background = ContextCompat.getDrawable(context, R.drawable.ic_car_icon);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
