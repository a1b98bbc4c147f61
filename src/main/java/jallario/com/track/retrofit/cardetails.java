/*
 * PATCH body for tracker settings: car id, speed, latitude/longitude limits, parked flag.
 */
package jallario.com.track.retrofit;

public class cardetails {
    public String carid;
    public int speed;
    public double min_lt,max_lt,min_ln,max_ln;
    public  boolean parked;
}
