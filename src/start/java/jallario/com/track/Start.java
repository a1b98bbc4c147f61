package jallario.com.track;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import jallario.com.track.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import trackingbackend.TrackingBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users run it here: the backend stand-in on a loopback port, and the
 * launcher activity under Robolectric pointed at it. Given a user name and password it fills the
 * login form and taps the button, follows the screens the app opens, and prints what each shows
 * and what the map stand-in drew. Not a test: main runs it through Robolectric's JUnit runner.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The run happens in Robolectric's sandbox, which loads its own copy of this class.
        System.setProperty("start.login", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        TrackingBackend backend = TrackingBackend.start(0, Paths.get("stubs/backend/data.json"));
        MainActivity.def = backend.url();
        System.out.println("Backend stand-in at " + backend.url());
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] arguments = System.getProperty("start.login", "").split("\n");
        if (arguments.length == 2) {
            ((EditText) screen.findViewById(R.id.username)).setText(arguments[0]);
            ((EditText) screen.findViewById(R.id.password)).setText(arguments[1]);
            screen.findViewById(R.id.login).performClick();
        }
        for (Intent next; (next = waitForNextScreen()) != null; ) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("GoogleMap")) {
            System.out.println("Map: " + line.msg);
        }
        backend.stop();
    }

    /** Lets the app take its replies for three seconds; returns the screen it opened, if any. */
    private static Intent waitForNextScreen() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (text.getError() != null) {
                shown += " (error: " + text.getError() + ")";
            }
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
