/* Stand-in for android.net.http.AndroidHttpClient (stubs/), which a phone's org.apache.http.legacy
 * library holds and android-all 15 lacks; the app only creates one. */
package android.net.http;

public final class AndroidHttpClient {
    private final String userAgent;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }
}
