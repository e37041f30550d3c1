/*
 * Lists the satellites from a bundled semicolon-separated raw resource that are above the horizon
 * for the latitude and longitude in the fragment arguments, and returns the tapped one to the
 * hosting activity. onCreate reads the coordinates, and onCreateView builds the list, the search
 * box and an adapter over visibleRows. onViewCreated then starts a background task that parses the
 * file into allRows. When the task ends, the rows are copied into visibleRows on the UI thread and
 * the list scrolls to the highest satellite; typing in the search box filters the adapter's rows.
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

public class SatelliteListFragment2 extends Fragment {

    /**
     * Static, so it outlives this fragment and is shared by all instances; loadSatellites clears
     * and refills it with the same rows as allRows, but without the raw "position_full" key.
     */
    static final ArrayList<HashMap<String, String>> sharedRows = new ArrayList<HashMap<String, String>>();
    EditText searchField;
    /**
     * Index into allRows of the row with the greatest elevation. It is set on the background
     * thread and read in onPostExecute to scroll the list, and stays 0 if no satellite is above
     * 0°.
     */
    int bestIndex = 0;
    /**
     * The list the adapter is bound to; its contents are replaced with allRows only on the UI
     * thread, after loading.
     */
    List<HashMap<String, String>> visibleRows = new ArrayList<HashMap<String, String>>();
    /**
     * Filled on the background thread by loadSatellites; the adapter never sees this list
     * directly.
     */
    List<HashMap<String, String>> allRows = new ArrayList<HashMap<String, String>>();

    SimpleAdapter adapter;
    ListView listView;

    /**
     * Observer coordinates in degrees, copied from the arguments in onCreate before the load task
     * reads them.
     */
    double latitude;
    double longitude;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns the elevation angle in degrees of a satellite at longitude satLon seen from (lat,
     * lon), as atan((c - 0.1512) / sqrt(1 - c²)), where c is the cosine product below. Example: at
     * lat 50 on the satellite's longitude, c = 0.6428, 0.4916 / 0.7660 = 0.642, and atan gives
     * about 32.7°. When c is below 0.1512 the result is negative, which loadSatellites treats as
     * below the horizon. At lat 0 with dE 0, c = 1, the divisor is 0 and the result is 90°.
     */
    double computeElevation(double lat, double lon, double satLon)  {
        double dE = satLon - lon;
        double aI = Math.cos(Math.toRadians(dE))*Math.cos(Math.toRadians(lat)); // cosine of the angle between the site and the sub-satellite point
        aI = (aI-0.1512)/Math.sqrt(1-(aI*aI));
        aI = Math.atan(aI);
        aI = Math.toDegrees(aI);

        return  aI;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_satellites, container, false);

        // Set the activity title to the app name
        getActivity().setTitle(getString(R.string.app_name));

        listView = (ListView) v.findViewById(R.id.list);

        searchField = (EditText) v.findViewById(R.id.search);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the adapter's rows by the typed text; adapter is assigned later in
                // onCreateView, before any text can be entered.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows come from visibleRows, which holds allRows' maps, so "position_full" is
                // present.
                Map<String, String> resultsMap = (Map<String, String>) adapterView.getItemAtPosition(position);

                String satName = resultsMap.get("sat");
                String satCoord = resultsMap.get("position_full");
                String satCoordBeautified = resultsMap.get("position");

                Log.d("onItemClick", satName + ": " + satCoord);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("satellite", satName + " - " + satCoordBeautified);
                resultIntent.putExtra("satellite2", "");
                // position_full is the unformatted signed longitude from the file, e.g. "-5.0" for
                // a satellite shown as "5.0°W", so it parses back to the numeric value the caller
                // needs.
                resultIntent.putExtra("satellite_position", Double.parseDouble(satCoord));
                // Hands the pick back to the hosting activity and closes it; "satellite" carries
                // the display text and "satellite_position" the longitude as a double.
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        });

        String[] from = {"position", "sat"};
        int[] to = {R.id.text1, R.id.text2};
        // Binds the "position" key to text1 and "sat" to text2 of each row, over visibleRows,
        // which stays empty until the load task finishes.
        adapter = new SimpleAdapter(getActivity(), visibleRows, R.layout.wiesz_listy, from, to);

        listView.setAdapter(adapter);

        return v;
    }

    /**
     * Runs on the background thread. Each line is split on ';', with the name in field 0 and the
     * longitude in field 1. Lines whose field 1 doesn't parse are skipped, and only rows with
     * elevation >= 0 are added, so allRows holds only satellites above the horizon. iter counts
     * the rows added, so bestIndex matches a position in allRows.
     */
    void loadSatellites(double latitude, double longitude) {
        InputStream inputStream = getResources().openRawResource(R.raw.satellitelist);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;

        String[] word;
        String positionFull;
        double lon = 0;
        double maxElevation = 0;
        double elevation = 0;

        int iter = 0;

        // Both lists are cleared first so that a repeated load doesn't append duplicates.
        allRows.clear();
        sharedRows.clear();
        try {
            while ((line = reader.readLine()) != null) {
                word = line.split(";");

                try {
                    // Keep the raw longitude for the result
                    positionFull = word[1];
                    lon = Double.parseDouble(word[1]);
                } catch (Exception e) {
                    // Rows whose second field is missing or not a number are skipped.
                    continue;
                }
                try {
                    elevation = computeElevation(latitude, longitude, lon);
                } catch (Exception e) {
                    continue;
                }

                // Only satellites above the horizon are listed
                if (elevation >= 0) {

                    // Find object with the maximum elevation on the list
                    if (maxElevation < elevation) {
                        maxElevation = elevation;
                        bestIndex = iter;
                    }

                    try {
                        HashMap<String, String> mValue = new HashMap<String, String>();
                        HashMap<String, String> extendedValue = new HashMap<String, String>();

                        // Drop the part after " - " from the satellite name
                        if (word[0].contains(" - ")) {
                            word[0] = word[0].split(" - ")[0];
                        }

                        // Split the name into its comma-separated parts
                        String word2part[] = word[0].split(", ");

                        // Turns the signed longitude into a direction label: "-5.0" loses the
                        // minus and becomes "5.0°W", while "19.2" becomes "19.2°E". word[1] is
                        // overwritten here, which is why positionFull was saved first.
                        if (Double.parseDouble(word[1]) < 0) {
                            word[1] = word[1].substring(1);
                            word[1] = Math.abs(Double.parseDouble(word[1])) + "\u00B0W";
                        } else {
                            word[1] = word[1] + "\u00B0E";
                        }

                        String filtered = "";
                        for (int i = 0; i < word2part.length; ++i) {
                            if (i != word2part.length - 1)
                                filtered += word2part[i] + "\n";
                            else
                                filtered += word2part[i];
                        }

                        extendedValue.put("position", word[1]);
                        extendedValue.put("sat", word[0]);
                        extendedValue.put("sat2", "");
                        extendedValue.put("position_full", positionFull);

                        mValue.put("position", word[1]);
                        mValue.put("sat", word[0]);
                        mValue.put("sat2", "");

                        sharedRows.add(mValue);
                        allRows.add(extendedValue);

                        iter += 1;

                    } catch (Exception e) {
                        ;
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            //log the exception
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments were read in onCreate, so the task sees the coordinates; the load runs off the
        // UI thread.
        new SatelliteLoadTask().execute("TestTask");
    }

    private class SatelliteLoadTask extends AsyncTask<String, Integer, Double> {

        // Do the long-running work in here
        protected Double doInBackground(String... urls) {

            // latitude and longitude are the fragment's fields, read from the background thread.
            loadSatellites(latitude, longitude);

            // The return value is unused; onPostExecute works from the fields that the load
            // filled.
            return null;
        }

        // No progress is reported
        protected void onProgressUpdate(Integer... progress) {
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Double result) {
            // Runs on the UI thread: copies the loaded rows into the adapter's list, refreshes it
            // and scrolls to the satellite with the highest elevation.
            visibleRows.clear();
            visibleRows.addAll(allRows);
            adapter.notifyDataSetChanged();
            listView.setSelection(bestIndex);
        }
        protected void onPreExecute() {
            ;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Latitude and longitude are needed to compute elevation
        latitude = getArguments().getDouble("latitude");
        longitude = getArguments().getDouble("longitude");
        Log.d("fragment", "" + latitude + ", " + longitude);
    }
}
