/*
 * Builds a home screen that shows a user's tracked vehicles in tabs. When the view is created it
 * reads the saved session, checks connectivity, and then either shows a no-connection dialog or
 * checks the stored token expiry. An expired or unreadable expiry triggers a token refresh; its
 * reply is saved to the session and the local database before the vehicle list is requested.
 * Otherwise the list is requested at once with the current token. The vehicle reply fills trk_list
 * and decides whether the pager gets only a map tab or a map and a list tab. The asynchronous
 * callbacks share the fields ses, access_token and rootview.
 */
package jallario.com.track.new_design;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jallario.com.track.R;
import jallario.com.track.activities.MainActivity;
import jallario.com.track.activities.Session_management;
import jallario.com.track.fragments.allvehicles_frag.Allvehicles;
import jallario.com.track.retrofit.ApiInterface;
import jallario.com.track.retrofit.RestClient;
import jallario.com.track.retrofit.TokenResponse;
import jallario.com.track.sqlite.MyDBHandler;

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

public class Home_fragment extends Fragment {

    View rootview;
    private ViewPager viewPager;

    private EditText edtSeach;
    private ViewPager viewPager1;
    Session_management ses;
    String usrmail;
    String usrname;
    String username;
    String[] parts;

    String access_token;
    String ref_access_token;
    List<String> trk_list = new ArrayList<String>();
    static int vehicle_number = 0;
    /**
     * Static, so the count from the latest non-empty vehicle reply is shared by every instance of
     * this class.
     */
    static int trklist = 0;
    String expire;
    Dialog myDialog;
    String tokk = null;
    /**
     * Read once from MainActivity.def when the fragment object is constructed.
     */
    public String server = MainActivity.def;
    TokenResponse tokenResponse = null;
    MyDBHandler sqlite;
    int vehicle_counter = 0;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public Home_fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Home_fragment.
     */
    public static Home_fragment newInstance(String param1, String param2) {
        Home_fragment fragment = new Home_fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives activity recreation while onCreateView runs again on it, so
        // fields such as trk_list and vehicle_counter keep their old values.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootview =inflater.inflate(R.layout.fragment_home_fragment, container, false);
        ses = new Session_management(getActivity());

        // Each value may be null if the session lacks that key; do_first_logic treats a null
        // expiry as expired.
        HashMap<String, String> userDetails = ses.getUserDetails();
        usrname = userDetails.get("name");
        usrmail = userDetails.get("email");
        username = userDetails.get("prof");
        access_token = userDetails.get("token");
        ref_access_token = userDetails.get("tokenref");
        expire = userDetails.get("expir");


        // Connectivity is checked only here, at view creation; with no active network nothing is
        // requested and the tabs stay unbuilt until the view is created again.
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            do_first_logic(expire);


        }
        else{

            show_Noconnection_Dialog();



        }
        return rootview;

    }

    /**
     * Forwards only while a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void show_Noconnection_Dialog(){
        // A null positive-button listener still lets OK dismiss the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("No connection");
        builder.setMessage("Oopss!!, Looks like there is no Internet Connection .");
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Callback for interaction events from this fragment.
     */
   public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Page order fixes tab order: index 0 is the map and index 1 is the list. The child fragment
     * manager nests both pages under this fragment.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new Dashboard_MapView(), "Map View");
        adapter.addFragment(new Allvehicles(), "List View");
        viewPager.setAdapter(adapter);

    }
    /**
     * Used when the account has at most one vehicle, so the pager holds only the map page.
     */
    private void setupMapViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new Dashboard_MapView(), "Map View");
        viewPager.setAdapter(adapter);

    }

    /**
     * Keeps pages and titles in two parallel lists that addFragment fills in step, so getItem and
     * getPageTitle read the same position. All pages are added before setAdapter, because the
     * pager reads getCount when the adapter is set.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * Adds no handling; every item goes to the default behaviour.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private MenuItem mSearchAction;
    private boolean isSearchOpened = false;

    /**
     * Shown when a vehicle reply yields no tracker ids, including a body that fails to parse.
     */
    private void show_Novehicles_Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("No vehcicles");
        builder.setMessage("No cars registered to your account\nContact : support@company.example");
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }



    /**
     * Sends username (the session's "prof" value) and the token, then expects a JSON array whose
     * elements each carry vehicle_tracker.id. For example, a reply with two elements gives
     * trk_list of size 2 and vehicle_counter 2, so both tabs are built; a one-element reply builds
     * only the map tab.
     */
    public void getVehicleNumber(String tok) {

        ApiInterface apiService1 =
                RestClient.getClient().create(ApiInterface.class);

        Call<String> call1 = apiService1.getUserdata
                (username,tok);
        call1.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String Response1 = response.body();
                // An error status has no body: the saved list stays and no tabs are built.
                if (Response1 == null) {
                    return;
                }

                // The raw reply is stored before parsing, so even a body that fails to parse
                // replaces the saved list.
                ses.trklist(Response1);
                // A view created again on the retained instance counts the vehicles afresh.
                trk_list.clear();
                vehicle_counter = 0;
                try {
                    JSONArray jsonarray = new JSONArray(Response1);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject obj = jsonarray.getJSONObject(i);
                        String result1 = obj.getJSONObject("vehicle_tracker").getString("id");
                        trk_list.add(result1);
                        // vehicle_counter is a field rather than a local; it is reset above for
                        // each reply.
                        vehicle_counter ++ ;



                    }
                } catch (JSONException e) {
                    // A JSONException ends the loop, but ids added before it stay. A reply whose
                    // third element lacks vehicle_tracker therefore yields two vehicles.
                    e.printStackTrace();
                }

                if (trk_list.isEmpty()) {
                    show_Novehicles_Dialog();
                } else {
                    // The count is stored both in the static field and in the session, as decimal
                    // text.
                    trklist = trk_list.size();
                    ses.trk_no(String.valueOf(trklist));
                    // a single vehicle only gets the map tab
                    if(vehicle_counter <= 1) {

                        // Both branches look up the same viewpager and tabs views; only the
                        // adapter differs.
                        viewPager = rootview.findViewById(R.id.viewpager);
                        setupMapViewPager(viewPager);

                        tabLayout = rootview.findViewById(R.id.tabs);
                        tabLayout.setupWithViewPager(viewPager);
                    }
                    else {

                        viewPager1 = rootview.findViewById(R.id.viewpager);
                        setupViewPager(viewPager1);

                        tabLayout = rootview.findViewById(R.id.tabs);
                        tabLayout.setupWithViewPager(viewPager1);
                    }
                }


            }

            // A transport failure is only logged: no dialog appears and the tabs stay unbuilt.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Log error here since request failed
                Log.e("Error Response", t.toString());
            }
        });

    }



   /**
    * Sends a refresh_token grant built from the session's refresh token and the client credentials
    * held in MainActivity. On success it stores the new tokens and expiry, then requests the
    * vehicle list.
    */
   public void refreshToken() {
       ses = new Session_management(getContext());
       String userRefreshToken = ses.getUserDetails().get("refresh_token");

       MyDBHandler sqlite = new MyDBHandler(getActivity(),
               null, null, 1);

       // get_token must return text with at least three parts separated by "----", or reading
       // index 2 throws before any request is sent.
       String userr = sqlite.get_token();
       parts =userr.split("----");
       String s = parts[2];


       Map<String, String> map = new HashMap<>();

       map.put("grant_type", "refresh_token");
       map.put("client_id", MainActivity.client_id);
       map.put("client_secret", MainActivity.client_secret);
       map.put("refresh_token", userRefreshToken);

       ApiInterface apiService =
               RestClient.getClient().create(ApiInterface.class);

       Call<TokenResponse> call = apiService.getToken(map);
       call.enqueue(new Callback<TokenResponse>() {
           @Override
           public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
               tokenResponse = response.body();
               // A refused refresh has no body: nothing is stored and no tabs are built.
               if (tokenResponse == null) {
                   return;
               }

               //compute the new expiry time

               int expiresIn = Integer.parseInt(tokenResponse.getExpires());
               // The new expiry is now plus expires_in seconds; getExpires must be integer text or
               // parseInt throws. For example, "3600" gives an instant one hour from now. It is
               // saved through String.valueOf, which is the Date.toString text that do_first_logic
               // parses.
               Calendar c = Calendar.getInstance();
               c.add(Calendar.SECOND, expiresIn);
               long expireTime = c.getTimeInMillis();
               Calendar cc = Calendar.getInstance();
               cc.setTimeInMillis(expireTime);
               Date expireDate = cc.getTime();

               //add this date to shared prf

               ses.expire_date(String.valueOf(expireDate));
               // The new tokens go to both the session and the local database, which keeps the two
               // stores in agreement.
               ses.tok( tokenResponse.getToken());
               ses.refresh(tokenResponse.getRefreshToken());

               MyDBHandler sqlite = new MyDBHandler(getActivity(),
                       null, null, 1);
               sqlite.update_by_ID(tokenResponse.getToken(),tokenResponse.getRefreshToken());
               // The session is reopened and the token read back, so the vehicle request uses the
               // value just stored.
               ses = new Session_management(getActivity());

               HashMap<String, String> userDetails = ses.getUserDetails();
               access_token = userDetails.get("token");
               // The vehicle request runs only after a refresh response arrives. If the refresh
               // fails or is refused, no tabs are built.
               getVehicleNumber(access_token);

           }

           @Override
           public void onFailure(Call<TokenResponse> call, Throwable t) {
               // A failed refresh is only logged and not retried.
               Log.e("Error Response",t.toString());

           }
       });
   }

    public void do_first_logic(String exp){

        // The expiry is read with English day and month names, as Date.toString writes them
        // whatever the device's locale, in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        Date date1 = null;
        try {
            // The pattern matches the text Date.toString produces, which is how refreshToken
            // stores the expiry through String.valueOf(expireDate). The two formats must stay in
            // step or parsing fails. A missing or unparsable expiry leaves date1 null, and the
            // token is refreshed.
            date1 = exp == null ? null : format.parse(exp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Current time in the default time zone; the comparison below is between absolute
        // instants.
        Calendar cc = Calendar.getInstance();
        Date nowDate = cc.getTime();

        // refresh the token first if it has already expired
        int result = date1 == null ? -1 : date1.compareTo(nowDate);
        // Keeps the token held before any refresh runs.
        tokk = access_token;
        // Date.compareTo yields -1, 0 or 1, so only an expiry earlier than now, or a missing or
        // unparsable one, triggers a refresh. For example, an expiry at 10:00 checked at 10:05
        // gives -1 and a refresh, while an expiry at 11:00 gives 1 and fetches vehicles at once.
        // An expiry equal to now gives 0 and still counts as valid.
        if( result == -1)
            refreshToken();
        else
            getVehicleNumber(access_token);

    }
}
