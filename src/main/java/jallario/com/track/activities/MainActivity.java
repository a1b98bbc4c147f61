/*
 * Logs the user in against the tracking backend, then launches HomeActivity. login sends the
 * password grant, turns expires_in seconds into an absolute expiry, and stores token, refresh
 * token and login name in Session_management and the pair in SQLite; only then does user fetch the
 * account with that token, and createLoginSession records name and mail before openHome. A failure
 * at either step shows as an error on the password field, worded by refusal for server replies.
 * Callbacks run on the main thread through RestClient's executor, so they touch views directly.
 */
package jallario.com.track.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jallario.com.track.R;
import jallario.com.track.retrofit.ApiInterface;
import jallario.com.track.retrofit.RestClient;
import jallario.com.track.retrofit.TokenResponse;
import jallario.com.track.retrofit.UserResponse;
import jallario.com.track.sqlite.MyDBHandler;
import jallario.com.track.sqlite.usertoken;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login screen and launcher. A user already logged in goes straight to the home screen; otherwise
 * the password grant is asked for, the tokens are kept in the session and in SQLite, and the
 * user's name and email are stored before the home screen opens.
 */
public class MainActivity extends AppCompatActivity {
    // OAuth client registered with the backend for this app.
    public static String client_id = "track-android";
    public static String client_secret = "track-android-secret";
    // Base URL of the backend, from the "track.server" setting.
    public static String def = System.getProperty("track.server", "http://127.0.0.1:8000/");

    Session_management ses;
    EditText username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ses = new Session_management(this);
        // Checked before setContentView, so a logged-in start never shows the form and the field
        // references stay unset.
        if (ses.isLoggedIn()) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_main);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        Button login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed but the password is taken as typed, so surrounding spaces in
                // a password reach the server.
                String name = username.getText().toString().trim();
                String pass = password.getText().toString();
                // The empty name is reported first; the request is sent only when both fields hold
                // text.
                if (name.isEmpty()) {
                    username.setError("Enter your user name");
                } else if (pass.isEmpty()) {
                    password.setError("Enter your password");
                } else {
                    login(name, pass);
                }
            }
        });
    }

    /**
     * name is final because the token callback stores it as the profile name; the map becomes the
     * grant's form fields.
     */
    public void login(final String name, String pass) {
        Map<String, String> map = new HashMap<>();
        map.put("grant_type", "password");
        map.put("username", name);
        map.put("password", pass);
        map.put("client_id", client_id);
        map.put("client_secret", client_secret);

        final ApiInterface apiService = RestClient.getClient().create(ApiInterface.class);
        apiService.getToken(map).enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                // Any non-2xx reply, such as a wrong password, stops here before the body is read,
                // so the session keeps its earlier values.
                if (!response.isSuccessful()) {
                    password.setError(refusal(response));
                    return;
                }
                TokenResponse tokenResponse = response.body();
                // Stored as Date.toString text, the form the screens parse back.
                Calendar c = Calendar.getInstance();
                // expires_in arrives as text in seconds: "36000" received at 10:00 gives a stored
                // expiry of 20:00 the same day.
                c.add(Calendar.SECOND, Integer.parseInt(tokenResponse.getExpires()));
                ses.expire_date(String.valueOf(c.getTime()));
                ses.tok(tokenResponse.getToken());
                ses.refresh(tokenResponse.getRefreshToken());
                ses.prof(name);
                // The pair lives in row 1, which every refresh rewrites.
                MyDBHandler sqlite = new MyDBHandler(MainActivity.this, null, null, 1);
                // dropTable comes before add_token, so the row left stored is this login's pair.
                sqlite.dropTable();
                sqlite.add_token(new usertoken(tokenResponse.getToken(), tokenResponse.getRefreshToken()));
                // The account request waits until the token is stored, and passes the full header
                // value from getToken, such as "Bearer abc", unchanged.
                user(tokenResponse.getToken());
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                Log.e("Error Response", t.toString());
                password.setError(t.getMessage());
            }
        });
    }

    public void user(String tok) {
        ApiInterface apiService = RestClient.getClient().create(ApiInterface.class);
        apiService.user(tok).enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // body() is null both for a refused request and for an empty reply; refusal then
                // words the error from the error body.
                UserResponse user = response.body();
                if (user == null) {
                    password.setError(refusal(response));
                    return;
                }
                // The login session is created only once the account is known, and HomeActivity
                // checks isLoggedIn, so home opens after it.
                ses.createLoginSession(user.getUsername(), user.getMail());
                openHome();
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                Log.e("Error Response", t.toString());
                password.setError(t.getMessage());
            }
        });
    }

    /**
     * The server's own words for a refused request: its error_description or detail, else the
     * whole reply.
     */
    static String refusal(Response<?> response) {
        try {
            String body = response.errorBody().string();
            try {
                JSONObject json = new JSONObject(body);
                // error_description wins over detail: {"detail":"Invalid token."} gives "Invalid
                // token.", and a reply that is not JSON, such as an HTML page, is returned whole.
                return json.optString("error_description", json.optString("detail", body));
            } catch (JSONException e) {
                return body;
            }
        } catch (IOException e) {
            // When the error body cannot be read, the HTTP status text, such as "Unauthorized", is
            // shown instead.
            return response.message();
        }
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing takes the login screen off the stack, so Back from home leaves the app instead
        // of coming back here.
        finish();
    }
}
