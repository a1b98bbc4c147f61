/*
 * Carries an access/refresh token pair into MyDBHandler.add_token, which reads it through
 * getaccess and getref.
 */
package jallario.com.track.sqlite;

public class usertoken {
    String access;
    String refresh;

    public usertoken(String acc, String ref) {
        this.access = acc;
        this.refresh = ref;

    }

    public String getaccess() {
        return access;
    }

    public void setaccess(String acc1) {
        this.access = acc1;
    }

    public String getref() {
        return refresh;
    }

    public void setref(String ref1) {
        this.refresh = ref1;
    }


}
