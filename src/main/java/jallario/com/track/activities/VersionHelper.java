/*
 * Helper that makes an activity rebuild its options menu by invalidating the current one.
 */
package jallario.com.track.activities;

import android.app.Activity;

public class VersionHelper {
    static void refreshActionBarMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
}
