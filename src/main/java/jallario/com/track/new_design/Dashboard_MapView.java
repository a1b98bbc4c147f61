/*
 * Shows the signed-in user's vehicle trackers as car markers on a map kept in this fragment's own
 * MapView. onCreateView reads the session values and starts the map, and onMapReady stores the map
 * and passes the stored expiry to do_first_logic. That method either refreshes the token through
 * refreshToken or goes straight to user, which fetches the account's tracker ids. userdata then
 * requests each tracker, looks up its street address on a worker thread and draws a marker on the
 * main thread. Tapping a marker's info window opens MapsActivity for that tracker, identified by
 * the id kept in the marker's tag.
 */
package jallario.com.track.new_design;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import jallario.com.track.R;
import jallario.com.track.activities.GeocoderHelper;
import jallario.com.track.activities.MainActivity;
import jallario.com.track.activities.MapsActivity;
import jallario.com.track.activities.Session_management;
import jallario.com.track.retrofit.ApiInterface;
import jallario.com.track.retrofit.RestClient;
import jallario.com.track.retrofit.TokenResponse;
import jallario.com.track.sqlite.MyDBHandler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Dashboard_MapView extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener{
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Holds only the most recently added marker. Because it is static, every instance of this
     * fragment shares it.
     */
    private static  Marker mMarker;
    /**
     * The tracker fields are overwritten by each tracker reply, so with several trackers they end
     * up holding whichever reply was parsed last. The marker code therefore works from per-reply
     * final copies, and dcn is written back just before it is parsed.
     */
    String  vehi,longi,latit,speed,mileage,vehi_id,address,tracker_id,usrmail,usrname,dcn,tokk=null,ref_access_token,access_token,expire;
    Float dnce;
    private static final int REQUEST_CODE_PERMISSION = 2;
    private static final AndroidHttpClient ANDROID_HTTP_CLIENT = AndroidHttpClient.newInstance(GeocoderHelper.class.getName());
    String username;
    public String server = MainActivity.def;
    Session_management ses;
    TokenResponse tokenResponse=null;
    Dialog myDialog;
    /**
     * Tracker ids from the latest user reply, in array order. The list is cleared before each
     * refill.
     */
    List<String> trk_list = new ArrayList<>();
    /**
     * Filled by refreshToken from the string stored in the local database. That string must split
     * on "----" into at least three pieces, or reading parts[2] throws.
     */
    String[] parts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.dashboard_mapview, container, false);
        // Session values are read once, here. expire is only consumed later, when onMapReady hands
        // it to do_first_logic.
        ses = new Session_management(getActivity());
        HashMap<String, String>  userDetails = ses.getUserDetails();
        usrname = userDetails.get("name");
        usrmail = userDetails.get("email");
        username = userDetails.get("prof");
        access_token = userDetails.get("token");
        ref_access_token = userDetails.get("tokenref");
        expire = userDetails.get("expir");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mapView = rootview.findViewById(R.id.map);
        // MapView needs onCreate forwarded before getMapAsync. onResume is called here so the map
        // starts drawing before the fragment's own onResume forwards it again.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // The trackers are loaded once this view's map is ready (onMapReady), so every tracker
        // response has a map to draw on.
        mapView.getMapAsync(this);
        return rootview;
    }

    /**
     * Shown when the tracker list is empty or its first entry fails to parse. Because the dialog
     * is cancelable, the back key dismisses it.
     */
    private void show_Nodata_Dialog() {
        myDialog = new Dialog(getActivity());
        myDialog.setContentView(R.layout.nodata);
        myDialog.setCancelable(true);
        myDialog.show();
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default tap behaviour: the camera moves to the marker
        // and its info window opens, which is what makes onInfoWindowClick reachable.
        return false;
    }
    /**
     * Blocking reverse geocode that asks for at most one match and returns that match's first
     * address line. It returns null when there is no match or an IOException occurs, so callers
     * must accept null; userdata runs it on a worker thread.
     */
    public String getAddress(Context ctx, double lat, double lng) {
        String fullAdd = null;
        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses.size() != 0) {
                Address obj = addresses.get(0);
                fullAdd = obj.getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fullAdd;
    }
    /**
     * Fetches the account's trackers using the "prof" session value and the given token. The body
     * must be a JSON array of objects, each holding vehicle_tracker.id. For example,
     * [{"vehicle_tracker":{"id":"7"}}] gives trk_list ["7"], and one request per id follows.
     */
    public void user(String tok){
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);
        Call<String> call1 = apiService1.getUserdata(username,tok);
        call1.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String Response1 = response.body();
                String result1=null;
               // An error status has no body: nothing is saved and no tracker is loaded.
               if (Response1 == null) {
                   return;
               }
               // The raw reply is stored in the session before parsing, so it is saved even when
               // it does not parse.
               ses.trklist(Response1);
               // Clearing first stops a repeated call from collecting the same ids twice and
               // requesting each tracker twice.
               trk_list.clear();
                try {
                    JSONArray jsonarray= new JSONArray(Response1);
                    for (int i=0;i<jsonarray.length();i++){
                     JSONObject jsonobject= jsonarray.getJSONObject(i);
                     JSONObject jsonobject1= jsonobject.getJSONObject("vehicle_tracker");
                     result1=jsonobject1.getString("id");
                     trk_list.add(result1);
                    }
                }
                catch (JSONException e) { e.printStackTrace(); }

                // If parsing stops partway, the ids read so far are still used. If it fails on the
                // first element, the list stays empty and the no-data dialog shows.
                if(trk_list.isEmpty()){
                    show_Nodata_Dialog();
                }
                else{
                    userdata(trk_list,tok);
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure is only logged, and the map stays without markers.
                Log.e("Error Response", t.toString());
            }
        });
    }
    /**
     * Trades the stored refresh token for a new token pair. On success it saves both tokens to the
     * session and the local database, then loads trackers with the new token.
     */
    public void refreshToken(){

        ses= new Session_management(getActivity());
        HashMap<String, String> user = ses.getUserDetails();
        final String userRefreshToken = user.get("refresh_token");

        MyDBHandler sqlite = new MyDBHandler(getActivity(), null, null, 1);
        String userr = sqlite.get_token();
        parts=userr.split("----");
        String token = parts[2];
        Map<String, String> map = new HashMap<>();
        map.put("grant_type", "refresh_token");
        map.put("client_id", MainActivity.client_id);
        map.put("client_secret",MainActivity.client_secret);
        map.put("refresh_token", userRefreshToken);
        final ApiInterface apiService = RestClient.getClient().create(ApiInterface.class);
        Call<TokenResponse> call = apiService.getToken(map);
        call.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                tokenResponse = response.body();
                // A refused refresh has no body: nothing is stored and no tracker is loaded.
                if (tokenResponse == null) {
                    return;
                }
                // expires_in must be a whole number of seconds. For example, "3600" sets the
                // expiry to one hour after this reply arrives.
                int expires_in=Integer.parseInt(tokenResponse.getExpires());
                Calendar c = Calendar.getInstance();
                c.add(Calendar.SECOND, expires_in);
                long expireTime = c.getTimeInMillis();
                Calendar cc = Calendar.getInstance();
                cc.setTimeInMillis(expireTime);
                Date expireDate = cc.getTime();
                // String.valueOf(Date) writes the Date.toString form. That is the form
                // do_first_logic parses with its "EEE MMM dd HH:mm:ss z yyyy" pattern.
                ses.expire_date(String.valueOf(expireDate));
                ses.tok(tokenResponse.getToken());
                ses.refresh(tokenResponse.getRefreshToken());
                MyDBHandler sqlite = new MyDBHandler(getActivity(), null, null, 1);
                sqlite.update_by_ID(tokenResponse.getToken(), tokenResponse.getRefreshToken());
                // The session is re-read so access_token matches the token just saved.
                ses = new Session_management(getActivity());

                HashMap<String, String> user = ses.getUserDetails();
                access_token = user.get("token");
                user(tokenResponse.getToken());

            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                Log.e("Error Response", t.toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView must receive every lifecycle call of its host, so resume, pause, destroy and low
        // memory are each forwarded.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map lives in this fragment's MapView, which is told first; a child map fragment, if
        // one was ever added, is removed too.
        mapView.onDestroy();
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            getChildFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    @Override
    public void onInfoWindowClick(Marker marker) {
        // MapsActivity receives notif "false", the tracker id from the marker's tag as car_id, and
        // the title with "(-" appended as car_no. For example, a title of "ABC123" becomes
        // "ABC123(-".
        Bundle bundle= new Bundle();
        bundle.putString("notif", "false");

        bundle.putString("car_id",String.valueOf(marker.getTag()));
        bundle.putString("car_no",marker.getTitle()+"(-");

        Intent intent= new Intent(getActivity(), MapsActivity.class);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);

    }

    /**
     * Sends one request per tracker id. The replies can arrive in any order, and each draws its
     * own marker, so the camera ends on whichever marker is drawn last.
     */
    public void userdata(List<String> trklist, String tok){
        for (String trkid: trklist){
            ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);
            Call<String> call1 = apiService1.getUserdata1(trkid,tok);
            call1.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    String Response1 = response.body();
                    // The user may have left the screen before the reply came.
                    if (getContext() == null) {
                        return;
                    }
                    // A 500 status gets its own message. Any other error status has a null body,
                    // so it falls to the "No tracker data" message.
                    if(response.code() == 500){
                        Toast.makeText(getContext(),"Server Error, contact Admin", Toast.LENGTH_LONG).show();

                    }else if(Response1 == null){

                        Toast.makeText(getContext(),"No tracker data available to display",Toast.LENGTH_LONG).show();
                    } else {

                        try {
                            // The expected shape is a top-level lat, lng, spd, mlg and dcn, plus
                            // trk.id and trk.vehicle.reg and trk.vehicle.id. A missing key throws
                            // JSONException, which is logged, and that tracker gets no marker.
                            JSONObject jsonobject = new JSONObject(Response1);
                            JSONObject jsonobject1 = jsonobject.getJSONObject("trk");
                            JSONObject jsonobject3=jsonobject1.getJSONObject("vehicle");
                            vehi = jsonobject3.getString("reg");
                            vehi_id=jsonobject3.getString("id");
                            longi = jsonobject.getString("lng");
                            latit = jsonobject.getString("lat");
                            speed = jsonobject.getString("spd");
                            mileage = jsonobject.getString("mlg");
                            tracker_id=jsonobject1.getString("id");
                            dcn=jsonobject.getString("dcn");
                            // The address lookup blocks, so it runs off the main thread with this
                            // response's values; the marker is drawn back on the main thread.
                            final Context ctx = getActivity().getApplicationContext();
                            final String reg = vehi, trk = tracker_id, spd = speed, heading = dcn;
                            final double lat = Double.parseDouble(latit), lng = Double.parseDouble(longi);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final String addr = getAddress(ctx, lat, lng);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The response can arrive after the fragment has
                                            // detached. With no activity, the marker drawing is
                                            // skipped.
                                            if (getActivity()!= null) {

                                                address = addr;
                                                // Restoring this reply's heading makes updateMarker,
                                                // which parses the dcn field, rotate this marker and
                                                // not one from a later reply.
                                                dcn = heading;
                                                // a speed of exactly zero means the vehicle is parked
                                                if (spd.equals("0.0000")) {

                                                    updateParkedMarker(lat, lng, reg, trk, address, "Status : Parked");
                                                } else {

                                                    // The speed text gets "km/hr" appended with no
                                                    // space. For example, "45.5000" becomes
                                                    // "45.5000km/hr", and the marker adds "Along
                                                    // <address> at " in front when an address was found.
                                                    updateMarker(lat, lng, reg, trk, address, spd + "km/hr");
                                                }
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.e("Error Response", t.toString());
                }
            });
        }
    }
    /**
     * Parses the stored expiry and compares it with now. Date.compareTo returns exactly -1, 0 or
     * 1. An expiry in the past or unreadable gives -1 and a refresh. An expiry equal to now gives
     * 0, and a later one gives 1; both load trackers with the current token.
     */
    public void do_first_logic(String exp){
        Date date2 = null;
        // Date.toString writes English day and month names whatever the device's locale.
        DateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        try {
            // A missing or unparsable expiry leaves date2 null, and the token is refreshed.
            date2 = exp == null ? null : sdf.parse(exp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cc = Calendar.getInstance();
        Date nowDate = cc.getTime();
        int result = date2 == null ? -1 : date2.compareTo(nowDate);
        tokk= access_token;
        // an expired token is refreshed before loading the trackers
        if(result == -1){
            refreshToken();

        }else{
            user(access_token);

        }
    }
    @Override
    public void onMapReady(GoogleMap retMap) {
        // The map is stored before any request starts, so the marker methods always have a map to
        // draw on.
        googleMap = retMap;
        do_first_logic(expire);

    }
    /**
     * Adds a new marker on every call and never removes earlier ones. The marker is rotated by the
     * dcn heading, which must parse as a float, and the camera centres on it at zoom 12. For
     * example, the address "Main St" and spid "40.0000km/hr" give the snippet "Along Main St at
     * 40.0000km/hr".
     */
    private void updateMarker(Double latitude, Double longitude, String vehicle,String trkid, String addr, String spid) {
        dnce= Float.valueOf(dcn);
        LatLng cords = new LatLng(latitude,longitude);
        if(addr == null){
            // googleMap is set: the trackers are requested only from onMapReady.
            mMarker = googleMap.addMarker(new MarkerOptions().position(cords).title(vehicle).snippet(spid));

        }else{
            mMarker = googleMap.addMarker(new MarkerOptions().position(cords).title(vehicle).snippet("Along " + addr + " at "+ spid));
        }
        mMarker.setTag(trkid);
        mMarker.setIcon(bitmapDescriptorFromVector(getActivity()));
        mMarker.setRotation(dnce);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cords, 12));
        // The listeners are set again on every marker. Each set replaces the previous one with
        // this same fragment, so repeating it changes nothing.
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
    }
    /**
     * Follows the same steps as updateMarker. The parked case differs only in the text its caller
     * passes, which gives a snippet such as "Along Main St at Status : Parked".
     */
    private void updateParkedMarker(Double latitude, Double longitude, String vehicle,String trkid, String addr, String spid) {
        dnce= Float.valueOf(dcn);
        LatLng cords = new LatLng(latitude,longitude);
        if(addr == null){
            mMarker = googleMap.addMarker(new MarkerOptions().position(cords).title(vehicle).snippet(spid));

        }else{
            mMarker = googleMap.addMarker(new MarkerOptions().position(cords).title(vehicle).snippet("Along " + addr + " at "+ spid));
        }
        mMarker.setTag(trkid);
        mMarker.setIcon(bitmapDescriptorFromVector(getActivity()));
        mMarker.setRotation(dnce);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cords, 12));
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
    }
    /**
     * Draws the car vector drawable at its intrinsic size onto an ARGB_8888 bitmap, because the
     * map's marker icons are built from bitmaps. The context passed in comes from getActivity,
     * which the marker callers have already checked is not null.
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
