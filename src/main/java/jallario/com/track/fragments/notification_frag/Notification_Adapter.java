/*
 * Backs the notifications list: each row shows a notification's title, body and formatted date,
 * and tapping a row that names a tracker opens MapsActivity on it. setItemList swaps the list
 * without redrawing, so the caller must call notifyDataSetChanged afterwards, as Notifications
 * does after each load.
 */
package jallario.com.track.fragments.notification_frag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jallario.com.track.R;
import jallario.com.track.activities.MapsActivity;

import java.util.List;

    class Notification_Adapter extends BaseAdapter {

  private Context cntx;
  private List<notification_data> dbdata;
  private LayoutInflater layoutInflater;
  ViewHolder holder;

  /**
   * Keeps the caller's list by reference rather than copying it.
   */
  Notification_Adapter(Context context, List<notification_data> mydata) {
      this.cntx = context;
      this.layoutInflater = LayoutInflater.from(context);
      dbdata = mydata;
        }

  public int getCount() {
      return dbdata.size();
        }

  public Object getItem(int position) {
      return dbdata.get(position);
        }

  public long getItemId(int pos) {
      return pos;
        }

  public View getView(int position, View vi, ViewGroup parent) {

      final notification_data data = dbdata.get(position);

      if (layoutInflater == null) {
          layoutInflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }


      // Inflated only for a new row view; recycled views reuse the views cached in their
      // ViewHolder tag.
      if (vi == null) {
          vi = layoutInflater.inflate(R.layout.fragment_notif_row, null);
          holder = new ViewHolder();
          holder.title = vi.findViewById(R.id.notif_title);
          holder.body = vi.findViewById(R.id.notif_body);
          holder.date = vi.findViewById(R.id.notif_date);

          vi.setTag(holder);
            } else {
          holder = (ViewHolder) vi.getTag();
            }

      // Bind on every call so recycled rows show the current item
      holder.title.setText(data.title);
      holder.body.setText(data.body);
      holder.date.setText(data.date);

      // The listener is set again on each bind so it captures this row's notification, not the one
      // the recycled view showed before.
      vi.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

              // Notifications without a tracker have nothing to open
              switch (data.trkid)
              { case "null" :
                  break;
                // Any tracker value other than the text "null" opens the map for that tracker.
                default :
                    Bundle bundle=new Bundle();
                    bundle.putString("car_id",data.trkid);
                    // The vehicle number is passed with "(-" appended, unlike the vehicles list,
                    // which passes it unchanged.
                    bundle.putString("car_no",data.car_no+"(-");
                    bundle.putString("notif","true");
                    Intent intent=new Intent(cntx,MapsActivity.class);
                    intent.putExtras(bundle);
                    cntx.startActivity(intent);
              }

          }
      });
      return vi;
        }

    private static class ViewHolder {
        TextView title;
        TextView body;
        TextView date;
    }

  public void setItemList(List<notification_data> obj) {
      this.dbdata = obj;
        }

}
