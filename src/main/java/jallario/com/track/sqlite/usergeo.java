/*
 * Immutable holder for a car id with latitude and longitude strings, matching the carid, latitude
 * and longitude columns of Geo_details.
 */
package jallario.com.track.sqlite;

public class usergeo {
    private String car_id;
    private String geo_lat;
    private String geo_lon;

    public usergeo(String id,String lat,String lon){
        car_id=id;
        geo_lat=lat;
        geo_lon=lon;
    }
    public String getcar_id(){

        return car_id;
    }

    public String getLat(){

        return geo_lat;
    }
    public String getLongi(){

        return geo_lon;
    }

}
