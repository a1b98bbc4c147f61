/*
 * Hosts the home screen's fragments in R.id.container: Home_fragment at first, then Notifications
 * or Profile chosen from the options menu. The session check in onCreate runs before any layout is
 * set, so a logged-out start inflates nothing; it hands off through checkLogin and finishes. Menu
 * picks go through show, which puts each replacement on the back stack so Back pops it.
 */
package jallario.com.track.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import jallario.com.track.R;
import jallario.com.track.fragments.notification_frag.Notifications;
import jallario.com.track.fragments.profile_frag.Profile;
import jallario.com.track.new_design.Home_fragment;

/**
 * Home screen host: shows Home_fragment, and its menu opens Notifications or Profile in its place;
 * Back returns home. A logged-out user is sent to the login instead.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session_management ses = new Session_management(this);
        // Checked before setContentView; return is needed after finish, because finish does not
        // stop onCreate from running on.
        if (!ses.isLoggedIn()) {
            ses.checkLogin();
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        // On recreation the fragment manager restores the shown fragment itself, so adding
        // Home_fragment only on a fresh start avoids a second copy over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new Home_fragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notifications:
                show(new Notifications());
                return true;
            case R.id.profile:
                show(new Profile());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each call adds one back-stack entry: opening Profile and then Notifications takes two Backs
     * to reach home.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }
}
