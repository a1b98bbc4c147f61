/*
 * Shows the signed-in user's profile: the name and email held in the session, a count of the
 * user's vehicles fetched from the server, and dialogs to change the password, change the names or
 * log out. onCreateView reads the session map and uses the stored expiry to decide whether to call
 * refreshToken first or go straight to userdata. refreshToken saves the new token, expiry and
 * refresh token in the session and then calls userdata, and userdata calls refreshToken again when
 * the server answers 401. Every server call is queued with Retrofit, so its result arrives later
 * in a callback that writes to the access_token field, the count view or the shared myDialog. The
 * password and names dialogs read access_token only when submitted, so they use a token refreshed
 * earlier.
 */
package jallario.com.track.fragments.profile_frag;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jallario.com.track.R;
import jallario.com.track.activities.MainActivity;
import jallario.com.track.activities.Session_management;
import jallario.com.track.fragments.allvehicles_frag.My_car_data;
import jallario.com.track.retrofit.ApiInterface;
import jallario.com.track.retrofit.RestClient;
import jallario.com.track.retrofit.TokenResponse;
import jallario.com.track.retrofit.profiledetails;
import jallario.com.track.sqlite.MyDBHandler;
import jallario.com.track.sqlite.usermodel;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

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

public class Profile extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Values copied from the session map in onCreateView; access_token is replaced whenever
     * refreshToken succeeds.
     */
    String username,usrmail,access_token,refresh,expire;
    private LinearLayoutManager layoutManager;
    Session_management ses;
    MyDBHandler sqlite;
    /**
     * Copied once from MainActivity.def when the fragment object is created.
     */
    public String server=MainActivity.def;
    Button change,logout;
    EditText oldPassField,newPassField,confirmPassField,firstNameField,lastNameField;
    /**
     * View that shows the vehicle count filled in by userdata.
     */
    TextView number;
    /**
     * Shared by the password and names dialogs; each server callback dismisses whichever dialog
     * this field holds when the reply arrives.
     */
    Dialog myDialog;
    String oldPass,newPass,confirmPass,firstName,lastName,permn;
    FloatingActionMenu materialDesignFAM;
    FloatingActionButton floatingActionButton1,floatingActionButton2,floatingActionButton3;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public Profile() {
    }
    /**
     * Stores both strings in the arguments bundle, which onCreate reads back under the same keys.
     */
    public static Profile newInstance(String param1, String param2) {
        Profile fragment = new Profile();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was made with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview= inflater.inflate(R.layout.fragment_profile, container, false);
         ses= new Session_management(getActivity());
        // The map keys read below ("prof", "email", "token", "refresh_token", "expir") must match
        // the keys the session writes.
        HashMap<String, String> userDetails=ses.getUserDetails();
         username = userDetails.get("prof");
         usrmail = userDetails.get("email");
        access_token = userDetails.get("token");
        refresh = userDetails.get("refresh_token");
        expire = userDetails.get("expir");
        TextView user=rootview.findViewById(R.id.username);
        user.setText(username);
        TextView mail=rootview.findViewById(R.id.usermail);
        mail.setText(usrmail);
        number=rootview.findViewById(R.id.result);
        Date date=null;
        // The pattern matches the layout of Date.toString, which is how refreshToken stores the
        // expiry, so a stored value parses back; Locale.US makes the English day and month names
        // parse on devices in any language.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        try {
            // A null expiry leaves date null; an unreadable one throws ParseException, which is
            // logged and also leaves date null, so both cases lead to a refresh.
            date = expire == null ? null : format.parse(expire);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cc = Calendar.getInstance();
        Date nowDate=cc.getTime();
        // Refresh the token if it has expired or the stored expiry can't be read
        if(date==null||date.compareTo(nowDate)==-1){
            // Either branch ends in userdata, which fills the vehicle count; the refresh path
            // reaches it only after a new token has been stored.
            refreshToken();
        }else {
            userdata(username,access_token);
        }

        // The listeners below only open dialogs, so it does not matter that the token requests
        // above are still running when they are set.
        change=rootview.findViewById(R.id.pass);
        logout=rootview.findViewById(R.id.logout);

        change.setOnClickListener(
                new View.OnClickListener(){
            public void onClick(View v) {
                showDialog();
            }
                });


        logout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLogoutDialog();
                    }
                });
        rootview.findViewById(R.id.names).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNamesDialog();
                    }
                });
        return rootview;

    }
    /**
     * Asks for confirmation first; Cancel closes the dialog and changes nothing.
     */
    public void showLogoutDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.info_title);
        builder.setMessage(R.string.info_description);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings;
                SharedPreferences.Editor editor;
                // The login flag is cleared with commit, a synchronous write, so it is already
                // saved when logoutUser runs on the next line.
                settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                editor = settings.edit();
                editor.putBoolean("hasLoggedIn", false);
                editor.commit();
                ses = new Session_management(getActivity());
                ses.logoutUser();
            }
        });
        builder.setNegativeButton(R.string.cancel,null);
        builder.show();

    }
    /**
     * Sends the token pair to the server and, once any HTTP reply arrives, clears the local table,
     * the login flag and the session.
     */
    public void delete_tok(String tok,String fire_tok){
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);
        Call<String> call1 = apiService1.delete_token(tok,fire_tok);
        call1.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                sqlite = new MyDBHandler(getActivity(), null, null, 1);
                sqlite.dropTable_fire();
                SharedPreferences settings=getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("hasLoggedIn", false);
                editor.commit();
                ses = new Session_management(getActivity());
                ses.logoutUser();



            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("Error Response",t.toString());
            }
        });

    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Fetches the vehicles visible to uname with token tok and shows how many there are.
     */
    public void userdata(String uname, String tok){
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);
        Call<String> call1 = apiService1.getUservehicles(uname,tok);
        call1.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The body is read before the status check; it is null for error replies, which
                // only reach the 401 branch or nothing.
                String Response1 = response.body();
                if (response.isSuccessful()) {
                    List<My_car_data> result1 = new ArrayList<>();
                    try {
                        // Each array element must have "owner", "reg", "make" and a
                        // "vehicle_tracker" object with "id"; a missing key throws JSONException,
                        // ends the loop and leaves the count as it was.
                        JSONArray jsonarray = new JSONArray(Response1);
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            String owner = jsonobject.getString("owner");
                            JSONObject resobj=jsonobject.getJSONObject("vehicle_tracker");
                            String reges = "";
                            String co = "";
                            String v_id = "";
                            // The label marks the user's own vehicles: reg "ABC1" owned by the
                            // user becomes "ABC1(Personal)", while one owned by "fleet2" becomes
                            // "ABC1(fleet2)".
                            if (owner.equals(username)) {
                                String reg = jsonobject.getString("reg");
                                String make = jsonobject.getString("make");
                                String id = resobj.getString("id");
                                reges = reg + "(Personal)";
                                co = make;
                                v_id = id;
                            } else {
                                String reg = jsonobject.getString("reg");
                                String make = jsonobject.getString("make");
                                String id = resobj.getString("id");
                                reges = reg + "(" + owner + ")";
                                co = make;
                                v_id = id;
                            }

                            // The make is passed for both of the last two constructor arguments.
                            My_car_data mycar = new My_car_data(reges, v_id, co, co);
                            result1.add(mycar);
                        }
                        // Only the list size reaches the screen; for an empty array this shows 0.
                        number.setText(String.valueOf(result1.size()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 401) {
                    // Only a refused token leads to a refresh; refreshToken calls userdata again
                    // with the new one. Other errors leave the count empty.
                    refreshToken();
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("Error Response",t.toString());
            }
        });
    }
    /**
     * Exchanges the stored refresh token for a new access token with the OAuth refresh_token
     * grant, then reloads the vehicle count.
     */
    public void refreshToken() {
        ses=new Session_management(getActivity());
        HashMap<String, String> userDetails=ses.getUserDetails();
        // Read from a fresh session object, so a refresh token saved by an earlier refresh is used
        // instead of the one copied in onCreateView.
        String userRefreshToken = userDetails.get("refresh_token");
        Map<String, String> map = new HashMap<>();
        map.put("grant_type", "refresh_token");
        map.put("client_id", MainActivity.client_id);
        map.put("client_secret", MainActivity.client_secret);
        map.put("refresh_token", userRefreshToken);
        ApiInterface apiService = RestClient.getClient().create(ApiInterface.class);
        Call<TokenResponse> call = apiService.getToken(map);
        call.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                TokenResponse tokenResponse = response.body();
                // A rejected refresh has no body: nothing is stored and the count stays empty.
                if (tokenResponse == null) {
                    return;
                }
                String token = tokenResponse.getToken();
                // The expiry comes as a count of seconds in a string and must be a whole number;
                // for "3600" the saved expiry is the current time plus one hour.
                int expiresIn = Integer.parseInt(tokenResponse.getExpires());
                Calendar c = Calendar.getInstance();
                c.add(Calendar.SECOND, expiresIn);
                long expireTime = c.getTimeInMillis();
                Calendar cc = Calendar.getInstance();
                cc.setTimeInMillis(expireTime);
                Date expireDate = cc.getTime();
                // The expiry is saved through String.valueOf, i.e. Date.toString, the layout
                // onCreateView parses.
                ses.expire_date(String.valueOf(expireDate));
                ses.tok(token);
                // Updating the field as well as the session lets the dialogs opened later send the
                // new token.
                access_token = token;
                // The server returns a new refresh token with each refresh, and it replaces the
                // old one so the next refresh sends it.
                ses.refresh(tokenResponse.getRefreshToken());
                userdata(username, token);
            }
            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                Log.e("Error Response",t.toString());
            }
        });
    }
    /**
     * Opens the password dialog; the request is sent only once all three fields pass the checks in
     * the submit listener.
     */
    private void showDialog() {

        myDialog = new Dialog(getActivity());
        myDialog.setContentView(R.layout.details);
        // Cancelable, so back or an outside tap closes it without sending anything.
        myDialog.setCancelable(true);
        myDialog.setTitle("Change Password");
        Button submit=myDialog.findViewById(R.id.closeBtn);
        oldPassField =myDialog.findViewById(R.id.editText06);
        newPassField = myDialog.findViewById(R.id.editText6);
        confirmPassField = myDialog.findViewById(R.id.editText7);

        myDialog.show();
        submit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        oldPass=oldPassField.getText().toString();
                        newPass=newPassField.getText().toString();
                        confirmPass=confirmPassField.getText().toString();
                        // Checks run in order and stop at the first problem: the first empty field
                        // is shaken, and only when all three are filled are the new and confirm
                        // values compared.
                        if(oldPass.isEmpty()) {
                            shakeOldPass();
                        }else if(newPass.isEmpty()){
                            shakeNewPass();

                        }else if(confirmPass.isEmpty()) {
                            shakeConfirmPass();
                        }else if(newPass.equals(confirmPass)){
                            // Both new-password values are sent, the server receiving the
                            // confirmation too, even though they were just found to be equal.
                            changepass(oldPass,newPass,confirmPass,access_token);
                        }else {
                            // A mismatch keeps the dialog open and puts the error on the
                            // new-password field, not the confirm field.
                            showMismatchError();
                        }
                    }
                });
    }

    /**
     * Asks for new first and last names and sends them with the current token.
     */
    private void showNamesDialog() {
        // Replaces any earlier dialog in myDialog, so firstlast's callback dismisses this one.
        myDialog = new Dialog(getActivity());
        myDialog.setContentView(R.layout.names);
        myDialog.setTitle("Change names");
        firstNameField = myDialog.findViewById(R.id.editText44);
        lastNameField = myDialog.findViewById(R.id.editText54);
        myDialog.show();
        myDialog.findViewById(R.id.okBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Names are sent as typed; empty fields are not checked here.
                        firstName = firstNameField.getText().toString();
                        lastName = lastNameField.getText().toString();
                        firstlast(firstName, lastName, access_token);
                    }
                });
    }

    /**
     * The three shake helpers differ only in the field they animate, each loading the shake
     * animation again on every call.
     */
    private void shakeOldPass() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        oldPassField.startAnimation(shake);
    }
    private void shakeNewPass() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        newPassField.startAnimation(shake);
    }
    private void shakeConfirmPass() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        confirmPassField.startAnimation(shake);
    }
    private void showMismatchError(){
        newPassField.setError("Password dnt Match!!");
    }
    /**
     * Sends the old password and the new one twice with token tok; the result is shown as a toast.
     */
    public void changepass(String old_pass,String pass1,String pass2,String tok){
        profiledetails details=new profiledetails();
        details.old_password=old_pass;
        details.new_password1=pass1;
        details.new_password2=pass2;
        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);
        Call<String> call1 = apiService1.changepass(details,tok);
        call1.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The dialog is dismissed before the context check, so it closes even when the
                // fragment has already left the screen.
                myDialog.dismiss();
                // The user may have left the screen before the reply came.
                if (getContext() == null) {
                    return;
                }
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // shows the failure toast.
                if(response.code()==200){
                    Toast.makeText(getContext(),"Password changed successfully",Toast.LENGTH_LONG).show();

                }else{
                    Toast.makeText(getContext(),"Failed to update password",Toast.LENGTH_LONG).show();
                }

            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("Error Response",t.toString());
            }
        });
    }
    /**
     * Sends new first and last names, then caches the returned user in SQLite and confirms it.
     */
    public void firstlast(String first,String last,String tok){
        // Only the name fields of the request object are set.
        profiledetails details=new profiledetails();
        details.first_name= first;
        details.last_name=last;

        ApiInterface apiService1 = RestClient.getClient().create(ApiInterface.class);
        Call<String> call1 = apiService1.changename(details,tok);
        call1.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String Response1 = response.body();
                // myDialog is the names dialog that sent this request.
                myDialog.dismiss();
                // The user may have left the screen before the reply came.
                if (getContext() == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    Toast.makeText(getContext(),"Failed to change names",Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The body must be a JSON array whose first element has "email", "username",
                    // "first_name" and "last_name"; an empty array or a missing key throws
                    // JSONException, so the reply is not cached and no toast appears.
                    JSONArray jsonarray = new JSONArray(Response1);
                    JSONObject jsonobject = jsonarray.getJSONObject(0);

                    // The user returned by the server is written to the local database.
                    MyDBHandler dbHandler=new MyDBHandler(getActivity(),null,null,1);
                    usermodel user= new usermodel(jsonobject.getString("email"),jsonobject.getString("username"),jsonobject.getString("first_name"),jsonobject.getString("last_name"));
                    dbHandler.adduser(user);
                    MyDBHandler sqlite= new MyDBHandler(getActivity(),null,null,1);
                    sqlite.getuser();
                    // The success toast comes after the database write, so it appears only when
                    // the reply parsed and the user was stored.
                    Toast.makeText(getContext(),"Names changed succesfully",Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("Error Response",t.toString());
            }
        });
    }
}
