/*
 * Retrofit declarations for the tracking backend: OAuth token, account, vehicle, group, tracker,
 * playback, alert and device-registration calls. Callers get a Call from a Retrofit-built
 * implementation and execute or enqueue it. Most calls take the Authorization header value as a
 * plain argument, so the caller supplies the full header text. Registration, password reset,
 * member and admin creation send no such header. Most responses arrive as raw String bodies that
 * callers parse themselves; only the token and user calls map to typed classes.
 */
package jallario.com.track.retrofit;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {
    /**
     * A path that starts with '/' resolves against the host root of the base URL, replacing any
     * path the base URL has. The map entries are sent as form-encoded key/value pairs.
     */
    @POST("/o/token/")
    @FormUrlEncoded
    Call<TokenResponse> getToken(@FieldMap Map<String, String> fields);

    @GET("/rest-auth/user/")
    Call<UserResponse> user(@Header("Authorization") String authorization);


    /**
     * getUservehicles and getUserdata request the same URL. Retrofit URL-encodes the username
     * before putting it into the path.
     */
    @GET("/api/v1/auth/accounts/{username}/vehicles/")
    Call<String> getUservehicles(@Path("username") String username, @Header("Authorization") String authorization);


    @GET("/api/v1/auth/accounts/{username}/vehicles/")

    Call<String> getUserdata(@Path("username") String username,@Header("Authorization") String auth);

    @GET("/api/v1/auth/accounts/{username}/groups/")

    Call<String> getUsergrp(@Path("username") String username,@Header("Authorization") String auth);

    @GET("/api/v1/tracker/trackers/{trk_id}/location/")

    Call<String> getUserdata1(@Path("trk_id") String trk_id,@Header("Authorization") String auth);


    /**
     * getfence and car_status send the identical GET for one tracker.
     */
    @GET("/api/v1/tracker/trackers/{id}/")
    Call<String> getfence(@Path("id") String trk_id,@Header("Authorization") String auth);

    /**
     * setfence, setspeed and cancelengine send the same PATCH with a cardetails body; only the
     * fields the caller fills differ between them.
     */
    @PATCH("/api/v1/tracker/trackers/{id}/")
    Call<String> setfence(@Path("id") String trk_id,@Body cardetails mydetails,@Header("Authorization") String auth);

    @PATCH("/api/v1/tracker/trackers/{id}/")
    Call<String> setspeed(@Path("id") String trk_id,@Body cardetails mydetails,@Header("Authorization") String auth);

    /**
     * With encoded=true, start and end are placed in the query string unescaped, so callers must
     * pass values that are already URL-safe.
     */
    @GET("/api/v1/tracker/trackers/{trk_id}/playback/")

    Call<String> livedata(@Path("trk_id") String trk_id,@Query(value="start",encoded=true) String start, @Query(value="end",encoded=true) String end, @Header("Authorization") String auth);

    @GET("/api/v1/vehicle/vehicles/{carid}")

    Call<String> gettrackdata(@Path("carid") String trk_id,@Header("Authorization") String auth);


    @POST("/rest-auth/registration/")
    Call<String> reg_user(@Body profiledetails data);

    @POST("/rest-auth/password/change/")
    Call<String> changepass(@Body profiledetails data,@Header("Authorization") String auth);

    @POST("/rest-auth/password/reset/")
    Call<String> reset_pass(@Body profiledetails data);

    /**
     * turn_on and turn_off both POST a profiledetails body to per-tracker action paths that differ
     * only in their last segment.
     */
    @POST("/api/v1/tracker/trackers/{id}/turnon/")
    Call<String> turn_on(@Path("id") String id,@Header("Authorization") String auth,@Body profiledetails data);

    @POST("/api/v1/tracker/trackers/{id}/turnoff/")
    Call<String> turn_off(@Path("id") String id,@Header("Authorization") String auth,@Body profiledetails data);

    @PATCH("/api/v1/tracker/trackers/{id}/")
    Call<String> cancelengine(@Path("id") String id,@Body cardetails mydetails,@Header("Authorization") String auth);

    @GET("/api/v1/tracker/trackers/{id}/")
    Call<String> car_status(@Path("id") String id,@Header("Authorization") String auth);

    @PATCH("/rest-auth/user/")
    Call<String> changename(@Body profiledetails data,@Header("Authorization") String auth);

    @GET("/api/v1/auth/accounts/{uname}/")
    Call<String> addprofile(@Path("uname") String uname,@Header("Authorization") String auth);

    @GET("/api/v1/alerts/my-notifications/unread/")
    Call<String> notifications(@Header("Authorization") String auth);

    @POST("/api/v1/auth/members/")
    Call<String> addmember(@Body profiledetails data);

    /**
     * The fixed Content-Type header is added on top of the per-call Authorization header.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/alerts/fcm-devices/")
    Call<String> notif(@Body profiledetails data,@Header("Authorization") String auth);

    @GET("/api/v1/auth/accounts/")
    Call<String> checkuser(@Header("Authorization") String auth);


    @GET("/api/v1/auth/accounts/")
    Call<String> addadmin(@Header("Authorization") String auth);


    @GET("/api/v1/auth/profiles/{grpid}/admins/")
    Call<String> getadmin(@Path("grpid") String grp_name,@Header("Authorization") String auth);

    @GET("/api/v1/auth/profiles/{grpid}/members/")
    Call<String> getusers(@Path("grpid") String grp_name,@Header("Authorization") String auth);


    @POST("/api/v1/auth/admins/")
    Call<String> adminprof(@Body profiledetails data);

    @GET("/api/v1/alerts/my-notifications/readall/")
    Call<String> clear_notifications(@Header("Authorization") String auth);

    /**
     * The header value comes before the path token in the argument list, which is the reverse of
     * most other calls here.
     */
    @DELETE("/api/v1/alerts/fcm-devices/{token}/")
    Call<String> delete_token(@Header("Authorization") String auth,@Path("token") String fcm_token);

}
