/*
 * Gson target for the /o/token/ reply. getToken gives the full Authorization header value,
 * token_type, a space and access_token ("Bearer abc"), which callers store and send as it is.
 */
package jallario.com.track.retrofit;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("expires_in")
    private String expiresIn;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getToken() {
        return tokenType + " " + accessToken;
    }

    public String getExpires() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
