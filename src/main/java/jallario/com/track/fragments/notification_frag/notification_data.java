package jallario.com.track.fragments.notification_frag;

/**
 * One notification row; datee holds the already formatted "date @ time" text.
 */
class notification_data {
    String title, infor,datee,trkid,car_no;

    notification_data(String t, String i, String d,String td,String car) {
        this.title = t;
        this.infor = i;
        this.datee = d;
        this.trkid=td;
        this.car_no=car;
    }
}
