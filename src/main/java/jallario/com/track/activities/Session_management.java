package jallario.com.track.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Holds login state and server-issued values in the private "TrackPref" preferences file; every
 * setter commits synchronously.
 */
public class Session_management {
    // Shared Preferences
    public SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "TrackPref";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // User name (make variable public to access from outside)
    public static final String KEY_NAME = "name";

    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";

    /**
     * One editor is taken here and reused by every setter, so each commit also writes any pending
     * puts from earlier calls.
     */
    public Session_management(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

    }

    public void createLoginSession(String name, String email) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing name in pref
        editor.putString(KEY_NAME, name);

        // Storing email in pref
        editor.putString(KEY_EMAIL, email);

        // commit changes
        editor.commit();
    }

    /**
     * Every single-value setter below also sets the login flag, so storing any one of these values
     * marks the user as logged in.
     */
    public void grpid(String grp) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("groupid", grp);
        editor.commit();
    }

    public void prof(String prf) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("prof", prf);
        editor.commit();
    }

    public void tok(String tok) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("token", tok);
        editor.commit();
    }

    public void refresh(String tok) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("refresh_token", tok);
        editor.commit();
    }
    public void map(String tok) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("map", tok);
        editor.commit();
    }
    public void dat(String dat) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("dat", dat);
        editor.commit();
    }
    /**
     * The stored string is later parsed with the pattern "EEE MMM dd HH:mm:ss z yyyy", so callers
     * must pass Date.toString() output.
     */
    public void expire_date(String exp) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("expir", exp);
        editor.commit();
    }
    public void trklist(String exp) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("trklist", exp);
        editor.commit();
    }

    public void fire_tok(String tok) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("firetok", tok);
        editor.commit();
    }
    public void trk_no(String tok) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("trk_no", tok);
        editor.commit();
    }

    /**
     * Only redirects; it does not finish the calling activity, so that activity stays under the
     * new one.
     */
    public void checkLogin() {
        // Check login status
        if (!this.isLoggedIn()) {
            // user is not logged in redirect him to Main Activity
            Intent i = new Intent(_context, MainActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Main Activity
            _context.startActivity(i);
        }
    }

    /**
     * Every key is always present in the map; keys never stored map to null, and "ids" has no
     * setter in this class.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // user name
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        // user email id
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        user.put("ids", pref.getString("ids", null));
        user.put("groupid", pref.getString("groupid", null));
        user.put("prof", pref.getString("prof", null));
        user.put("token", pref.getString("token", null));
        user.put("refresh_token", pref.getString("refresh_token", null));
        user.put("map", pref.getString("map", null));
        user.put("dat", pref.getString("dat", null));
        user.put("expir", pref.getString("expir", null));
        user.put("trklist", pref.getString("trklist", null));
        user.put("firetok", pref.getString("firetok", null));
        user.put("trk_no", pref.getString("trk_no", null));

        return user;
    }
    /**
     * Clears every key, including tokens and the expiry, before redirecting.
     */
    public void logoutUser() {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to Main Activity
        Intent i = new Intent(_context, MainActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
        ((Activity)_context).finish();
    }
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }
}
