/*
 * Backs a searchable list of vehicles: each row shows a vehicle's car text, and tapping a row
 * opens MapsActivity for that vehicle. Two lists are kept: dbdata is the full list the filter
 * searches, and filteredData is what the list shows. ValueFilter matches the search text against
 * each car text, ignoring case, and publishResults swaps its result into filteredData and redraws.
 * setItemList points both lists at a new one, so any filter in force is dropped until the next
 * search.
 */
package jallario.com.track.fragments.allvehicles_frag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import jallario.com.track.R;
import jallario.com.track.activities.MapsActivity;

import java.util.ArrayList;
import java.util.List;

public class Allvehicles_Adapter extends BaseAdapter implements Filterable {
    /**
     * Starts as the very list passed in, so nothing is hidden until a search runs.
     */
    private List<My_car_data> filteredData = null;
    /**
     * One filter instance serves every search made through getFilter.
     */
    private ValueFilter mFilter=new ValueFilter();
    Context cntx;
    List<My_car_data> dbdata;
    private LayoutInflater layoutInflater;
    Bundle bundle;
    ViewHolder holder;
    ArrayList<My_car_data> arraylist;

    public Allvehicles_Adapter(Context context, List<My_car_data> mydata)
    {
        this.cntx=context;
        this.dbdata=mydata;
        filteredData=mydata;
        layoutInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arraylist=new ArrayList<My_car_data>();
        arraylist.addAll(dbdata);

    }

    @Override
    public int getCount() {
        // Count and rows come from filteredData, which publishResults replaces; dbdata stays the
        // full list the filter searches.
        return filteredData.size();
    }
    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so an item's id changes whenever the filter
        // does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final My_car_data data= filteredData.get(position);

        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null)
        {
            // Inflated only for a new row view; recycled views reuse the views cached in their
            // ViewHolder tag.
            convertView = layoutInflater.inflate(R.layout.fragment_allvehicles_row, null);
            holder=new ViewHolder();
            holder.vehicleTextView= convertView.findViewById(R.id.textView1);
            holder.subsTextView= convertView.findViewById(R.id.textView7);

            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();

        }

        // Bind on every call so recycled rows show the current item
        holder.vehicleTextView.setText(data.car);

        // The listener is set again on each bind so it captures this row's data, not that of the
        // item the recycled view showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                       bundle=new Bundle();
                       // MapsActivity gets the vehicle's id and number; notif is "false" here,
                       // while the notification list passes "true".
                       bundle.putString("car_id",data.id);
                       bundle.putString("car_no",data.car);
                       bundle.putString("notif","false");
                     Intent intent=new Intent(cntx,MapsActivity.class);
                      intent.putExtras(bundle);
                       cntx.startActivity(intent);
               }
           });

     return convertView;
    }
    /**
     * Replaces the backing list and the rows shown; callers must call notifyDataSetChanged
     * themselves.
     */
    public void setItemList(List<My_car_data> obj)
    {
        this.dbdata=obj;
        this.filteredData=obj;
    }

    private static class ViewHolder {
        public TextView vehicleTextView;
        public TextView idTextView;
        public TextView subsTextView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs off the UI thread, as Filter does; only publishResults touches the adapter's
            // rows.
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<My_car_data> filterList = new ArrayList<My_car_data>();
                for (int i = 0; i < dbdata.size(); i++) {
                    // Case-insensitive substring match: the search "ab" upper-cases to "AB" and
                    // matches a car text "kab 12", which upper-cases to "KAB 12".
                    if ((dbdata.get(i).getCar().toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {
                        // Each match is a new object that keeps the car text and id but holds the
                        // car text in sub and make as well.
                        My_car_data match = new My_car_data(dbdata.get(i).getCar(),
                                dbdata.get(i).getid(),
                                dbdata.get(i).getCar(),
                                dbdata.get(i).getCar());
                        filterList.add(match);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // A null or empty search returns dbdata itself, so the full list shows again.
                results.count = dbdata.size();
                results.values = dbdata;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            filteredData = (ArrayList<My_car_data>) results.values;
            notifyDataSetChanged();
        }

    }
}
