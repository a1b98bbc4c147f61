/*
 * Gson target for the user endpoint: @SerializedName maps the email, first_name, last_name and
 * username JSON keys onto private fields. Any key missing from the JSON leaves its field null.
 */
package jallario.com.track.retrofit;

import com.google.gson.annotations.SerializedName;

public class UserResponse {
    @SerializedName("email")
    private String Email;

    @SerializedName("first_name")
    private String Fname;

    @SerializedName("last_name")
    private String Lname;

    @SerializedName("username")
    private String Username;




    public String getUsername() {
        return Username;
    }

    public String getMail() {
        return Email;
    }

    public String getFirstname() {
        return Fname;
    }

    public String getLastname() {
        return Lname;
    }
}
