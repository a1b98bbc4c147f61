/*
 * Builds the Retrofit client for the tracking backend at MainActivity.def. Replies are converted to
 * String first (scalars) and otherwise by Gson, and callbacks run on the main thread, where the
 * callers touch views and show toasts.
 */
package jallario.com.track.retrofit;

import android.os.Handler;
import android.os.Looper;

import jallario.com.track.activities.MainActivity;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RestClient {
    private static Retrofit retrofit = null;

    /**
     * The client is built once per server address, so a changed MainActivity.def is picked up.
     */
    public static Retrofit getClient() {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(MainActivity.def)) {
            final Handler mainThread = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(MainActivity.def)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainThread.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
