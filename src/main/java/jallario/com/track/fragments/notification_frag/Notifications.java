/*
 * Fragment that loads the user's notifications from the server into a ListView and lets them be
 * cleared from the options menu. On view creation it reads the token, refresh token and expiry
 * saved by Session_management. An expired or unreadable expiry sends it through refreshToken,
 * which saves a new token, expiry and refresh token and then calls getNotifications; otherwise
 * getNotifications runs with the saved token. getNotifications turns the JSON array reply into
 * notification_data rows and hands them to the adapter. clearNotifications reloads the list when
 * the server answers 200.
 */
package jallario.com.track.fragments.notification_frag;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import jallario.com.track.R;
import jallario.com.track.activities.MainActivity;
import jallario.com.track.activities.Session_management;
import jallario.com.track.retrofit.ApiInterface;
import jallario.com.track.retrofit.RestClient;
import jallario.com.track.retrofit.TokenResponse;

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
import retrofit2.Response;

public class Notifications extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    Session_management ses;
    /**
     * access_token starts as the saved token and is replaced when refreshToken succeeds, so the
     * clear action and the reload after it use the newest token.
     */
    String access_token,refresh,username,title1,body1,date1,expire,trkid1,car_no;
    LinearLayoutManager layoutManager;
    Notification_Adapter NotifAdapter;
    private RecyclerView Notif_recyclerview;
    List<notification_data> notif=new ArrayList<>();
    JSONObject jsonobject=null;
    JSONObject jsonobject1=null;
    /**
     * Cleared and refilled on each load, then handed to the adapter as its list, so after the
     * first load the fragment and the adapter share this one list.
     */
    List<notification_data> result1=new ArrayList<>();
    private Paint p = new Paint();
    private ListView mListView;


    private Notifications.OnFragmentInteractionListener mListener;

    public Notifications() {
    }

    /**
     * The two strings travel in the fragment's arguments and are read back in onCreate, so they
     * survive the fragment being recreated.
     */
    public static Notifications newInstance(String param1, String param2) {
        Notifications fragment = new Notifications();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview=inflater.inflate(R.layout.fragment_notifications,container,false);

        // Without this call onCreateOptionsMenu is never invoked and the clear item never appears.
        setHasOptionsMenu(true);

        ses = new Session_management(getActivity());
        HashMap<String, String> userDetails = ses.getUserDetails();
        username = userDetails.get("prof");
        access_token=userDetails.get("token");
        refresh=userDetails.get("refresh_token");
        expire=userDetails.get("expir");

        Date date = null;
        // Matches Date.toString() output, which is how refreshToken stores the expiry; its day and
        // month names are English whatever the device's locale.
        SimpleDateFormat format=new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        try {
            // If expire is missing or unparsable, date stays null and the token is refreshed.
            date=expire==null?null:format.parse(expire);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Current time, compared with the stored expiry.
        Calendar cc=Calendar.getInstance();
        Date nowDate=cc.getTime();

        // Refresh the access token first if it has already expired or its expiry can't be read
        if(date==null||date.compareTo(nowDate)==-1)
        { refreshToken();}
        else { getNotifications(access_token); }

        // Created after the request is enqueued; the reply callbacks use NotifAdapter, so it must
        // be set before they run.
        NotifAdapter=new Notification_Adapter(getActivity(),notif);
        mListView = rootview.findViewById(R.id.group1);
        mListView.setAdapter(NotifAdapter);

        return rootview;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void getNotifications(String tok)
    {
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);
        Call<String> call1 = apiService1.notifications(tok);
        call1.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                String Response1 = response.body();
                // An error status has no body, and the list stays as it is.
                if (Response1 == null) {
                    return;
                }
                try {
                    JSONArray jsonarray= new JSONArray(Response1);
                    // Emptied first so a reload replaces the rows instead of appending to them.
                    result1.clear();

                    for (int i = 0; i < jsonarray.length(); i++) {
                        jsonobject = jsonarray.getJSONObject(i);
                        title1 = jsonobject.getString("title");
                        body1 = jsonobject.getString("body");
                        date1 = jsonobject.getString("sent");
                        trkid1=jsonobject.getString("tracker");
                        car_no=jsonobject.getString("vehicle");

                        // "sent" is split at "T" into date and time, dropping the time's last 7 characters
                        String[] sent=date1.split("T");
                        String day=sent[0];
                        String time=sent[1];
                        // A time part of 15 characters keeps its first 8, so 7 trailing characters
                        // are dropped.
                        String secs=time.substring(0,time.length()-7);
                        String finaldate=day+" @ "+secs;

                        notification_data row=new notification_data(title1,body1,finaldate,trkid1,car_no);
                        result1.add(row);
                    }
                    NotifAdapter.setItemList(result1);
                    // setItemList does not redraw, so the list is told to here.
                    NotifAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failed request only logs; the rows shown stay as they were.
                Log.e("Error Response",t.toString());
            }

        });
    }

    /**
     * Exchanges the saved refresh token for a new access token using the refresh_token grant, with
     * the client id and secret taken from MainActivity.
     */
    public void refreshToken(){

        ses = new Session_management(getActivity());
        HashMap<String, String> userDetails = ses.getUserDetails();
        String userRefreshToken = userDetails.get("refresh_token");

        Map<String, String> map = new HashMap<String, String>();
        map.put("grant_type", "refresh_token");
        map.put("client_id", MainActivity.client_id);
        map.put("client_secret",MainActivity.client_secret);
        map.put("refresh_token", userRefreshToken);

        ApiInterface apiService = RestClient.getClient().create(ApiInterface.class);
        Call<TokenResponse> call = apiService.getToken(map);
        call.enqueue(new retrofit2.Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, final Response<TokenResponse> response) {

                // A refused refresh has no body: nothing is stored and nothing is loaded.
                TokenResponse tokenResponse = response.body();
                if (tokenResponse == null) {
                    return;
                }

                String token = tokenResponse.getToken();

                // The server gives the lifetime in seconds as text: "3600" sets the expiry one
                // hour from now.
                int expiresIn = Integer.parseInt(tokenResponse.getExpires());

                Calendar c = Calendar.getInstance();
                c.add(Calendar.SECOND, expiresIn);
                long expireTime = c.getTimeInMillis();

                Calendar cc=Calendar.getInstance();
                cc.setTimeInMillis(expireTime);
                Date expireDate= cc.getTime();

               // The expiry is stored as Date.toString text, which is what onCreateView parses on
               // the next visit.
               ses.expire_date(String.valueOf(expireDate)); ses.tok(token);
                access_token = token;
                // The new refresh token replaces the old one, so the next refresh sends it.
                ses.refresh(tokenResponse.getRefreshToken());

                // The list loads only once a new token is in hand.
                getNotifications(token);

            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                Log.e("Error Response",t.toString());
            }

        });
    }
    public void clearNotifications(String tok)
    {
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);
        Call<String> call1 = apiService1.clear_notifications(tok);
        call1.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {

                String Response1 = response.body();
                // The user may have left the screen before the reply came.
                if (getContext() == null) {
                    return;
                }
                // Only 200 counts as cleared; any other status, 204 included, shows the failure
                // message.
                if(response.code()==200)
                {
                    // Reloads with the current token, the one refreshToken saved last.
                    getNotifications(access_token);
                    Toast.makeText(Notifications.this.getContext(),"Cleared all notifications....",Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(Notifications.this.getContext(),"Failed to clear notifications....",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("Error Response",t.toString());
            }

        });
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops the items the activity already added, so only this fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.notification_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.clear :
                // Clears with the current token, which may be one refreshToken obtained after the
                // view was created.
                clearNotifications(access_token); return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
