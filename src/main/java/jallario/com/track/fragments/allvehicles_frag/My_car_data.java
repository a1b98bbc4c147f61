package jallario.com.track.fragments.allvehicles_frag;

/**
 * Holds one vehicle row: the car text, its id, and two more strings, sub and make, with getters
 * for car and id.
 */
public class My_car_data {
    public String car;
    public String id;
    public String sub,make;

    public My_car_data(String x,String i,String s,String m)
    {
        this.car=x;
        this.id=i;
        this.sub=s;
        this.make=m;
    }
    public String getCar()
    {
        return car;
    }
    public String getid()
    {
        return id;
    }
}
