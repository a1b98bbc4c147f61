/*
 * Carries a user's mail, name, first and last names into MyDBHandler.adduser. adduser reads them
 * through getmail, getName, getfname and getlname and stores them in the matching User_details
 * columns, which are all NOT NULL.
 */
package jallario.com.track.sqlite;

public class usermodel {
    String uname1;
    String umail1;
    String fname1;
    String lname1;

    public usermodel(String umail, String uname,String fname,String lname) {
        this.umail1 = umail;
        this.uname1 = uname;
        this.fname1=fname;
        this.lname1=lname;
    }

    public String getmail() {
        return umail1;
    }

    public void setmail(String mail) {
        this.umail1 = mail;
    }

    public String getName() {
        return uname1;
    }

    public void setName(String name) {
        this.uname1 = name;
    }

    public String getfname() {
        return fname1;
    }

    public void setfname(String fnam) {
        this.fname1 = fnam;
    }

    public String getlname() {
        return lname1;
    }

    public void setlname(String lnam) {
        this.lname1 = lnam;
    }
}
