package jallario.com.track.fragments.notification_frag;

/**
 * One notification row; date holds the already formatted "date @ time" text.
 */
class notification_data {
    String title, body,date,trkid,car_no;

    notification_data(String t, String i, String d,String td,String car) {
        this.title = t;
        this.body = i;
        this.date = d;
        this.trkid=td;
        this.car_no=car;
    }
}
