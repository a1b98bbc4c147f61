/*
 * Builds the list tab from the vehicle list cached in the session, with no network request of its
 * own. Each JSON entry becomes a My_car_data row whose label says "Personal" when its owner
 * matches the stored profile name. Every change in the search box is passed to the adapter's
 * filter, which is why the adapter is kept in a field the watcher can reach.
 */
package jallario.com.track.fragments.allvehicles_frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import jallario.com.track.R;
import jallario.com.track.activities.Session_management;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "List View" tab: one row per vehicle of the session's trklist, labelled "REG(Personal)" for the
 * user's own and "REG(owner)" for others', narrowed by the search box.
 */
public class Allvehicles extends Fragment {
    Allvehicles_Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_allvehicles, container, false);
        HashMap<String, String> userDetails = new Session_management(getActivity()).getUserDetails();
        // prof is the login name MainActivity stored, the value each entry's owner is compared
        // with.
        String username = userDetails.get("prof");

        ArrayList<My_car_data> rows = new ArrayList<>();
        try {
            // If the text is malformed, or an entry lacks one of the fields read below, the catch
            // keeps the rows built before that entry and the list still shows them.
            JSONArray jsonarray = new JSONArray(userDetails.get("trklist"));
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                String owner = jsonobject.getString("owner");
                String make = jsonobject.getString("make");
                // For alice, {"reg":"UAX 123A","owner":"alice"} becomes "UAX 123A(Personal)",
                // while a car owned by bob shows as "UBB 456B(bob)".
                String label = owner.equals(username) ? "Personal" : owner;
                // The tracker id comes from the nested vehicle_tracker object, and make fills two
                // of the row's constructor arguments.
                rows.add(new My_car_data(jsonobject.getString("reg") + "(" + label + ")",
                        jsonobject.getJSONObject("vehicle_tracker").getString("id"), make, make));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter = new Allvehicles_Adapter(getActivity(), rows);
        ((ListView) rootview.findViewById(R.id.list)).setAdapter(adapter);
        ((EditText) rootview.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs through the adapter's Filter, whose result comes later, so
                // HomeTest waits for the count to change: "ubb" leaves only the bob row.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootview;
    }
}
