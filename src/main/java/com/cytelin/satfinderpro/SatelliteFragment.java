/*
 * Lists satellites from a bundled semicolon-separated resource that stand above the horizon for
 * the latitude and longitude passed in the fragment arguments. onCreate reads the position,
 * onCreateView builds a searchable list, and onViewCreated starts a background task that parses
 * the resource into allItems and records the highest-elevation row in bestPosition. Back on the
 * main thread, those rows are copied into the list object the adapter holds and the list scrolls
 * to that row. Tapping a row returns its names and signed longitude to the calling activity and
 * finishes it.
 */
package com.cytelin.satfinderpro;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SatelliteFragment extends Fragment {
    /**
     * Observer position read from the arguments in onCreate and passed to loadSatellites by the
     * background task.
     */
    double latitude;
    double longitude;
    EditText searchField;
    /**
     * Index into allItems of the highest-elevation entry, written during loading and used to
     * scroll the list afterwards.
     */
    int bestPosition = 0;
    ListView listView;
    /**
     * The list object the adapter was built on; onPostExecute refills it in place so the adapter
     * shows the new rows.
     */
    List<HashMap<String, String>> displayedItems = new ArrayList<>();
    List<HashMap<String, String>> allItems = new ArrayList<>();
    SimpleAdapter adapter;
    /**
     * Rows without position_full, rebuilt on each load; being static, it is shared by every
     * instance of this fragment.
     */
    static final ArrayList<HashMap<String, String>> satelliteEntries = new ArrayList<>();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // Elevation angle in degrees of a geostationary satellite seen from the given latitude and longitude.
    double computeElevation(double lat, double lon, double satLon) {
        // Example: at latitude 0 and the satellite's own longitude both cosines are 1, the
        // denominator is 0 and atan gives 90°; at latitude 60 the result is atan(0.3488 / 0.866),
        // about 21.9°. A negative result means below the horizon.
        double cos = Math.cos(Math.toRadians(lon - satLon));
        double cos2 = Math.cos(Math.toRadians(lat));
        return Math.toDegrees(Math.atan(((cos2 * cos) - 0.1512d) / Math.sqrt(1.0d - (((cos * cos) * cos2) * cos2))));
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_satellites, viewGroup, false);
        getActivity().setTitle(getString(R.string.app_name));
        this.listView = (ListView) rootView.findViewById(R.id.list);
        this.searchField = (EditText) rootView.findViewById(R.id.search);
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filters on each keystroke with the adapter's built-in filter over the position
                // and sat2 columns; the adapter is assigned later in this method, before the user
                // can type.
                SatelliteFragment.this.adapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows are the fullEntry maps built in loadSatellites, so all four keys are
                // present.
                Map map = (Map) adapterView.getItemAtPosition(position);
                String satName = (String) map.get("sat");
                String satName2 = (String) map.get("sat2");
                String positionFull = (String) map.get("position_full");
                String positionLabel = (String) map.get("position");
                Log.d("onItemClick", satName + ": " + positionFull);
                Intent intent = new Intent();
                intent.putExtra("satellite", satName + " - " + positionLabel);
                intent.putExtra("satellite2", satName2);
                // position_full is the raw signed longitude, so a western satellite arrives as a
                // negative number, e.g. -30.0.
                intent.putExtra("satellite_position", Double.parseDouble(positionFull));
                // Hands the choice back to the activity that started this one and closes the host
                // activity.
                SatelliteFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                SatelliteFragment.this.getActivity().finish();
            }
        });
        this.adapter = new SimpleAdapter(getActivity(), this.displayedItems, R.layout.wiesz_listy, new String[]{"position", "sat2"}, new int[]{R.id.text1, R.id.text2});
        this.listView.setAdapter(this.adapter);
        return rootView;
    }

    /**
     * Each line is "name;longitude;sat2". A line with fewer than three fields throws before it can
     * become best, and is skipped without being counted.
     */
    void loadSatellites(double lat, double lon) {
        InputStream inputStream = getResources().openRawResource(R.raw.satpack);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        // Both lists are cleared so a repeated load does not append duplicates.
        this.allItems.clear();
        this.satelliteEntries.clear();
        // Starting at 0 means only an entry strictly above the horizon can become best; if none
        // does, bestPosition keeps its earlier value.
        double bestElevation = 0.0d;
        // Counts only kept entries, so it equals the entry's index in allItems.
        int i = 0;
        while (true) {
            String[] split;
            String positionFull;
            try {
                String line = reader.readLine();
                if (line == null) {
                    // End of input closes the reader and ends the load normally.
                    reader.close();
                    return;
                }
                split = line.split(";");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
                // The raw longitude text is kept before split[1] is rewritten into a display label
                // below.
                positionFull = split[1];
                double satLongitude = Double.parseDouble(split[1]);
                double elevation = computeElevation(lat, lon, satLongitude);
                String satName = split[0];
                String sat2 = split[2];
                // Entries below the horizon are dropped and not counted.
                if (elevation >= 0.0d) {
                    if (bestElevation < elevation) {
                        this.bestPosition = i;
                        bestElevation = elevation;
                    }
                    HashMap entry = new HashMap();
                    // Keeps only the text before the first " - ", e.g. "A, B - C" becomes "A, B".
                    if (split[0].contains(" - ")) {
                        split[0] = split[0].split(" - ")[0];
                    }
                    String[] nameParts = split[0].split(", ");
                    // Example: -30.0 loses its sign, parses to 30.0 and becomes 30.0°W; 19.2
                    // becomes 19.2°E.
                    if (Double.parseDouble(split[1]) < 0.0d) {
                        split[1] = split[1].substring(1);
                        split[1] = Math.abs(Double.parseDouble(split[1])) + "°W";
                    } else {
                        split[1] = split[1] + "°E";
                    }
                    String joined = "";
                    for (int part = 0; part < nameParts.length; part++) {
                        joined = part != nameParts.length - 1 ? joined + nameParts[part] + "\n" : joined + nameParts[part];
                    }
                    // fullEntry feeds the visible list and carries position_full, which the click
                    // handler parses; entry holds the same values without it.
                    HashMap fullEntry = new HashMap();
                    fullEntry.put("position", split[1]);
                    fullEntry.put("sat", split[0]);
                    fullEntry.put("sat2", sat2);
                    fullEntry.put("position_full", positionFull);
                    entry.put("position", split[1]);
                    entry.put("sat", split[0]);
                    entry.put("sat2", sat2);
                    this.satelliteEntries.add(entry);
                    this.allItems.add(fullEntry);
                    i++;
                }
            } catch (Exception ignored) {
                // malformed lines are skipped
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public void onViewCreated(View view, Bundle bundle) {
        // Loading runs off the main thread; latitude and longitude were already set in onCreate,
        // which runs earlier.
        new SatelliteLoadTask().execute(new String[]{"TestTask"});
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getDouble yields 0.0 for a missing key, so an absent argument puts the observer at 0.
        this.latitude = getArguments().getDouble("latitude");
        this.longitude = getArguments().getDouble("longitude");
        Log.d("fragment", this.latitude + ", " + this.longitude);
    }

    private class SatelliteLoadTask extends AsyncTask<String, Integer, Double> {
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Runs on a background thread, fills allItems and bestPosition, and returns null.
         */
        protected Double doInBackground(String... params) {
            loadSatellites(SatelliteFragment.this.latitude, SatelliteFragment.this.longitude);
            return null;
        }

        /**
         * Runs on the main thread, the only place the adapter's list is changed; it copies
         * allItems in and scrolls to the best row.
         */
        protected void onPostExecute(Double result) {
            SatelliteFragment.this.displayedItems.clear();
            SatelliteFragment.this.displayedItems.addAll(SatelliteFragment.this.allItems);
            SatelliteFragment.this.adapter.notifyDataSetChanged();
            SatelliteFragment.this.listView.setSelection(SatelliteFragment.this.bestPosition);
        }
    }
}
