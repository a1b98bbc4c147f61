/*
 * Shared request body for auth, profile, member, device and engine calls; callers fill only the
 * fields a given call needs.
 */
package jallario.com.track.retrofit;

public class profiledetails {
    public String username,password;
    public String registration_id;
    public String type,action;
    public String new_password1,new_password2,old_password;
    public Boolean active;
    public String email,first_name,last_name,password2,profile,account;

}
