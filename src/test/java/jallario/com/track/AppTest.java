package jallario.com.track;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import jallario.com.track.activities.HomeActivity;
import jallario.com.track.activities.MainActivity;
import jallario.com.track.activities.MapsActivity;
import jallario.com.track.activities.Session_management;
import jallario.com.track.retrofit.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import trackingbackend.TrackingBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app against a fresh backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected TrackingBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TrackingBackend.start(0, Paths.get("stubs/backend/data.json"));
        MainActivity.def = backend.url();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, as the phone would, until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Runs the main looper until no request is in flight and every reply has been handled. */
    protected static void settle() throws Exception {
        OkHttpClient http = (OkHttpClient) RestClient.getClient().callFactory();
        await(() -> http.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The app's session, with its stored token expiry moved this many milliseconds from now. */
    protected static Session_management expiresIn(long millis) {
        Session_management ses = new Session_management(RuntimeEnvironment.getApplication());
        ses.expire_date(String.valueOf(new Date(System.currentTimeMillis() + millis)));
        return ses;
    }

    /** The next activity the app started, which must be of the given class. */
    protected static Intent started(Class<? extends Activity> type) throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The app opened the vehicle screen with these extras. */
    protected static void assertVehicleOpened(String carId, String carNo, String notif) throws Exception {
        Intent vehicle = started(MapsActivity.class);
        assertEquals(carId, vehicle.getStringExtra("car_id"));
        assertEquals(carNo, vehicle.getStringExtra("car_no"));
        assertEquals(notif, vehicle.getStringExtra("notif"));
    }

    /** Logs the user in through the login screen, which opens the home screen. */
    protected void login(String user, String password) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.<android.widget.EditText>findViewById(R.id.username).setText(user);
        activity.<android.widget.EditText>findViewById(R.id.password).setText(password);
        activity.findViewById(R.id.login).performClick();
        await(() -> new Session_management(activity).getUserDetails().get("email") != null);
        started(HomeActivity.class);
    }
}
