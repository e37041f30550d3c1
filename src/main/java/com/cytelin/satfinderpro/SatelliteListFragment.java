/*
 * Lists satellites above the horizon for the latitude and longitude in the fragment arguments,
 * read from a user-chosen file when one exists at filePath and otherwise from a bundled list.
 * onCreate restores filePath from the "settings" preferences. The file button asks for storage
 * permission, then opens a chooser whose selection sets filePath, starts a reload and saves the
 * path back to preferences. Each reload runs loadSatellites on a background thread to fill
 * allItems and bestPosition; onPostExecute then copies the rows into the adapter's list on the
 * main thread and reapplies the search text. Tapping a row returns its name and signed longitude
 * to the calling activity.
 */
package com.cytelin.satfinderpro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.files.util.FileChooser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SatelliteListFragment extends Fragment {
    /**
     * Observer position from the arguments, set in onCreate before any load task starts.
     */
    double latitude;
    double longitude;
    EditText searchField;
    /**
     * Index into allItems of the highest-elevation entry; onPostExecute scrolls to it.
     */
    int bestPosition = 0;
    ListView listView;
    List<HashMap<String, String>> displayedItems = new ArrayList<>();
    List<HashMap<String, String>> allItems = new ArrayList<>();
    SimpleAdapter adapter;
    /**
     * Rows without position_full, rebuilt on each load; being static, it is shared by every
     * instance of this fragment.
     */
    static final ArrayList<HashMap<String, String>> satelliteEntries = new ArrayList<>();
    ImageButton selectFileButton;
    /**
     * Path of the satellite file, restored from preferences in onCreate and replaced by the
     * chooser or onActivityResult.
     */
    String filePath;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // Elevation angle in degrees of a geostationary satellite seen from the given latitude and longitude.
    double computeElevation(double lat, double lon, double satLon) {
        double cos = Math.cos(Math.toRadians(lon - satLon));
        double cos2 = Math.cos(Math.toRadians(lat));
        return Math.toDegrees(Math.atan(((cos2 * cos) - 0.1512d) / Math.sqrt(1.0d - (((cos * cos) * cos2) * cos2))));
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_listfromsd, viewGroup, false);
        getActivity().setTitle(getString(R.string.app_name));
        this.listView = (ListView) rootView.findViewById(R.id.list);
        this.searchField = (EditText) rootView.findViewById(R.id.search);
        this.selectFileButton = (ImageButton) rootView.findViewById(R.id.selectFile);
        // The chooser opens only after the storage permission check in requestStoragePermission.
        this.selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission();
            }
        });
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filters through whichever adapter is current, since onPostExecute replaces it
                // after each load.
                SatelliteListFragment.this.adapter.getFilter().filter(charSequence.toString());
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
                // Rows are the fullEntry maps from loadSatellites, so position_full is present.
                Map map = (Map) adapterView.getItemAtPosition(position);
                String satName = (String) map.get("sat");
                String positionFull = (String) map.get("position_full");
                String positionLabel = (String) map.get("position");
                Log.d("onItemClick", satName + ": " + positionFull);
                Intent intent = new Intent();
                intent.putExtra("satellite", satName + " - " + positionLabel);
                // This list has no secondary name, so an empty string is returned in its place.
                intent.putExtra("satellite2", "");
                // position_full is the raw signed longitude, so a western satellite arrives
                // negative, e.g. -30.0.
                intent.putExtra("satellite_position", Double.parseDouble(positionFull));
                SatelliteListFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                SatelliteListFragment.this.getActivity().finish();
            }
        });
        // The adapter keeps this list object. Later loads refill it in place and give it a new
        // adapter.
        this.adapter = new SimpleAdapter(getActivity(), this.displayedItems, R.layout.wiesz_listy, new String[]{"position", "sat"}, new int[]{R.id.text1, R.id.text2});
        this.listView.setAdapter(this.adapter);
        return rootView;
    }

    public String getPathFromUri(Uri uri) {
        // Resolves a content Uri to a filesystem path through the MediaStore DATA column; the
        // query must return a cursor with at least one row.
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        // Only the first row is read.
        cursor.moveToFirst();
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }

    /**
     * Runs on the loader's background thread. Each line is "name;longitude", with negative
     * longitudes meaning west. Lines come from the file at filePath when it exists and opens, else
     * from the bundled list.
     */
    void loadSatellites(double lat, double lon) {
        File file = new File(filePath);
        Log.d("file", filePath);

        InputStream is = null;
        try {
            // When no file exists at the path, the bundled list is read instead.
            if (file.exists()) {
                is = new FileInputStream(file);
                Log.d("file", "file exists");
            } else {
                is = getResources().openRawResource(R.raw.satellitelist);
            }
        } catch (FileNotFoundException e) {
            // If the file cannot be opened despite existing, the bundled list is used as well.
            e.printStackTrace();
            is = getResources().openRawResource(R.raw.satellitelist);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        // Both lists are cleared so a reload replaces rather than appends.
        this.allItems.clear();
        this.satelliteEntries.clear();
        // Starting at 0 means only an entry strictly above the horizon can become best; otherwise
        // bestPosition keeps its previous value.
        double bestElevation = 0.0d;
        // Counts only kept entries, so it equals the entry's index in allItems.
        int i = 0;
        while (true) {
            try {
                String line = reader.readLine();
                if (line != null) {
                    String[] split = line.split(";");
                    // The raw longitude text is kept before split[1] is rewritten into a label. A
                    // line with no second field throws here and is skipped.
                    String positionFull = split[1];
                    double satLongitude = Double.parseDouble(split[1]);
                    double elevation = computeElevation(lat, lon, satLongitude);
                    String satName = split[0];
                    // Entries below the horizon are dropped and not counted.
                    if (elevation >= 0.0d) {
                        if (bestElevation < elevation) {
                            this.bestPosition = i;
                            bestElevation = elevation;
                        }
                        HashMap entry = new HashMap();
                        // Keeps only the text before the first " - ", e.g. "A, B - C" becomes "A,
                        // B".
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
                        // fullEntry feeds the visible list and carries position_full for the click
                        // handler; entry holds the same display values without it.
                        HashMap fullEntry = new HashMap();
                        fullEntry.put("position", split[1]);
                        fullEntry.put("sat", split[0]);
                        fullEntry.put("sat2", "");
                        fullEntry.put("position_full", positionFull);
                        entry.put("position", split[1]);
                        entry.put("sat", split[0]);
                        entry.put("sat2", "");
                        this.satelliteEntries.add(entry);
                        this.allItems.add(fullEntry);
                        i++;
                    }
                } else {
                    // End of input closes the reader and ends the load normally.
                    reader.close();
                    return;
                }
            } catch (IOException e) {
                // A read error ends the load, keeping the entries parsed so far.
                e.printStackTrace();
                return;
            } catch (Exception ignored) {
                // malformed lines are skipped
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles a picked document for request code 1: the Uri is turned into a path and the list
        // reloads. Unlike the chooser callback, this path is not written to preferences.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                filePath = getPathFromUri(uri);
                Log.d("URI", uri.getPath() + " >>> " + filePath);
                new ListLoadTask().execute(new String[]{"TestTask"});
                Log.d("link", filePath);
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("out", requestCode + ", " + permissions + ", " + grantResults);
        // 1001 matches the request made in requestStoragePermission. grantResults follows the
        // order of the requested permissions, so index 1 is WRITE_EXTERNAL_STORAGE.
        if (requestCode == 1001) {
            // The length check also covers an interrupted request, which delivers empty arrays.
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showFileChooser();
            }
        }
    }

    /**
     * Starts a load each time the view is created, from the path restored in onCreate or the last
     * one chosen.
     */
    public void onViewCreated(View view, Bundle bundle) {
        if (filePath != "") {
            new ListLoadTask().execute(new String[]{"TestTask"});
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.latitude = getArguments().getDouble("latitude");
        this.longitude = getArguments().getDouble("longitude");
        Log.d("fragment", this.latitude + ", " + this.longitude);
        // The same "settings" file and "filePath" key are written in showFileChooser, so a chosen
        // file is restored here on the next creation.
        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        filePath = preferences.getString("filePath", "");
    }

    void requestStoragePermission() {
        // Asked on every tap, even once refused, as the chooser needs it.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Location and storage are requested together under code 1001, which is why
            // onRequestPermissionsResult reads index 1.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        } else {
            showFileChooser();
        }
    }

    void showFileChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.with(getActivity());
        fileChooser.setFilter(false, false, "csv");
        fileChooser.setRowLayout(R.layout.choose_file);
        fileChooser.setFileListener(new FileChooser.FileListener() {
            @Override
            public void fileSelected(String path, File file) {
                Log.d("path", path);
                // The load reads this field rather than preferences, so starting it before the
                // save below does not affect which file it reads.
                filePath = path;
                new ListLoadTask().execute(new String[]{"TestTask"});
                SharedPreferences preferences = SatelliteListFragment.this.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("filePath", filePath);
                editor.apply();
            }
        });
        fileChooser.build();
        fileChooser.show();
    }

    private class ListLoadTask extends AsyncTask<String, Integer, Double> {
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected Double doInBackground(String... params) {
            // Runs on a background thread, filling allItems and bestPosition from filePath or the
            // bundled list.
            loadSatellites(SatelliteListFragment.this.latitude, SatelliteListFragment.this.longitude);
            return null;
        }

        protected void onPostExecute(Double result) {
            // Runs on the main thread after loading. It copies into the adapter's list, then
            // scrolls to the highest-elevation entry. A filtered adapter keeps its own copy, so a
            // new adapter takes the list and the search text is applied to it again.
            SatelliteListFragment.this.displayedItems.clear();
            // The list object is kept, only its contents are replaced.
            SatelliteListFragment.this.displayedItems.addAll(SatelliteListFragment.this.allItems);
            SatelliteListFragment.this.adapter = new SimpleAdapter(getActivity(), SatelliteListFragment.this.displayedItems, R.layout.wiesz_listy, new String[]{"position", "sat"}, new int[]{R.id.text1, R.id.text2});
            SatelliteListFragment.this.listView.setAdapter(SatelliteListFragment.this.adapter);
            SatelliteListFragment.this.adapter.getFilter().filter(SatelliteListFragment.this.searchField.getText().toString());
            SatelliteListFragment.this.listView.setSelection(SatelliteListFragment.this.bestPosition);
        }
    }
}
