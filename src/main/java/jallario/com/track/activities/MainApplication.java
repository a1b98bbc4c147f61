/*
 * Application class that inherits MultiDexApplication's setup and adds no startup work of its own.
 */
package jallario.com.track.activities;

import android.support.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
