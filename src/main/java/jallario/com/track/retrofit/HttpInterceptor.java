/*
 * OkHttp interceptor that reads a token lifetime in seconds from the session's "exp" entry once,
 * when it is constructed. On every request it turns that lifetime into an expiry moment and reads
 * a stored expiry back from default preferences. When now is before that stored expiry, it
 * replaces the Authorization header before passing the request down the chain.
 */
package jallario.com.track.retrofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jallario.com.track.activities.Session_management;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpInterceptor implements Interceptor{
    String expire;
    SharedPreferences mPrefs;
    SharedPreferences.Editor mPrefsEdit;
    Context ctx;
    /**
     * The constructor captures "exp" a single time, so later changes to the session are not seen
     * by this instance.
     */
    public HttpInterceptor(Context context) {
        this.ctx=context;
        mPrefs= PreferenceManager.getDefaultSharedPreferences(ctx);
        mPrefsEdit=mPrefs.edit();

        Session_management ses=new Session_management(context);

        HashMap<String,String>profile=ses.getUserDetails();


        expire=profile.get("exp");



    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request newRequest = chain.request();

        // Expiry time in seconds from now, stored in preferences
        int expiresIn=Integer.parseInt(expire);
        Calendar c= Calendar.getInstance();

        c.add(Calendar.SECOND, expiresIn);
        mPrefsEdit.putLong("expiretime", c.getTimeInMillis());
        mPrefsEdit.commit();
        // If no "expiretime" has been stored in preferences, this yields 0, the epoch.
        long expireTime = mPrefs.getLong("expiretime", 0);
        Calendar cc=Calendar.getInstance();
        Date nowDate = cc.getTime();
        cc.setTimeInMillis(expireTime);
        Date expireDate = cc.getTime();
        // Date.compareTo returns -1 only when now is strictly earlier; equal or later times keep
        // the original request unchanged.
        if (nowDate.compareTo(expireDate) == -1) {
            // Now < expire
            String newaccessToken = "newaccess";

            newRequest = chain.request()
                    .newBuilder()
                    .header("Authorization", newaccessToken)
                    .build();
        }
        return chain.proceed(newRequest);
    }
}
