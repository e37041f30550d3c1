/*
 * Lists geostationary satellites visible from a given position and returns the tapped one to the
 * caller. The satellites are read as semicolon-separated lines from a bundled list, a bundled
 * package list or a CSV file. onCreate picks the source from the listType extra, computes each
 * satellite's elevation, and keeps only those at or above the horizon, with longitude formatted as
 * degrees East or West. The list opens at the highest satellite, typing in the search box filters
 * it, and onListItemClick turns the chosen longitude back into a signed number in the result
 * intent.
 */
package com.cytelin.satfinderpro;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class selectSat extends ListActivity {
	SimpleAdapter adapter;
	EditText searchBox;
	/**
	 * Static, so it outlives the activity; onCreate clears it before filling it, and the adapter
	 * reads it directly.
	 */
	static final ArrayList<HashMap<String, String>> satellites = new ArrayList<HashMap<String, String>>();
	public int permissionRequestCode;

	// elevation of a geostationary satellite above the horizon; 0.1512 is the ratio of Earth radius to orbit radius
	double computeVisibilityAngle(double latitude, double longitude, double satelliteLongitude) {
		double gammaAngle;
		double latitudeCos = Math.cos(Math.toRadians(latitude));
		double longitudeDiffCos =
				Math.cos(Math.toRadians(Math.abs(longitude - satelliteLongitude)));

		// Example: lat 50, lon 20, satellite 19.2 gives cos 50° × cos 0.8° ≈ 0.6427, then (0.6427
		// − 0.1512) / sqrt(1 − 0.4131) ≈ 0.6416, and atan ≈ 32.7 degrees. A negative result means
		// the satellite is below the horizon.
		gammaAngle = Math.atan((latitudeCos * longitudeDiffCos - 0.1512) /
				(Math.sqrt(1 - latitudeCos * longitudeDiffCos * latitudeCos * longitudeDiffCos)));

		return Math.toDegrees(gammaAngle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.selectSat));
		setContentView(R.layout.selectsat);
		double currentLatitude = 0, currentLongitude = 0, visibilityAngle, maxAngle = 0, satLongitude = 0;
		int maxAngleNo = 0, counter = 0;
		InputStream satellitesFile = null;
		BufferedReader satReader;
		boolean useSD = false, useChannels = false;
		String line;

		Bundle extras = getIntent().getExtras();
		currentLatitude = extras.getDouble("latitude", 0.d);
		currentLongitude = extras.getDouble("longitude", 0.d);
		// 0 selects the bundled satellite list, 1 the bundled package list and 2 a file on
		// storage.
		int listType = extras.getInt("listType", 0);

		if ( listType == 2 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequestCode);
		}
		
		searchBox = (EditText) findViewById(R.id.search);

		// Each keystroke filters the adapter by the typed text; adapter is assigned below, before
		// the user can type.
		searchBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}

			public void beforeTextChanged(CharSequence s,
										  int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s,
									  int start, int before, int count) {
				adapter.getFilter().filter(s.toString());
			}
		});

		adapter = new SimpleAdapter(this, satellites,
				R.layout.wiesz_listy, new String[]{"position", "sat"},
				new int[]{R.id.text1, R.id.text2});

		final SharedPreferences settings = getSharedPreferences("dane", MODE_PRIVATE);

		useSD = settings.getBoolean("useSDlist", false);
		useChannels = settings.getBoolean("useChannelList", false);
		counter = 0;

		// Without storage permission, a request for the file list falls back to the bundled list.
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (listType == 2) {
					listType = 0;
			}
		}
		if(listType == 0) {
			satellitesFile = getResources().openRawResource(
					R.raw.satellitelist);
			satReader = new BufferedReader(new InputStreamReader(
					satellitesFile));
		} else if (listType == 1){
			satellitesFile = getResources().openRawResource(
					R.raw.satpack);
			satReader = new BufferedReader(new InputStreamReader(
					satellitesFile));
		} else if(listType == 2) {
				SharedPreferences settings2 = getSharedPreferences("settings", MODE_PRIVATE);
				// A saved file path takes precedence, then satfinder.csv at the external storage
				// root, then the bundled list with a noList toast.
				String filePath = settings2.getString("filePath", "");
				File filePath2 = new File(filePath);
				File filePath3 = new File(Environment.getExternalStorageDirectory() + "/" + "satfinder.csv");
				try {
					if(filePath2.exists()) {
						satellitesFile = new FileInputStream(filePath2);
					} else if(filePath3.exists()) {
						satellitesFile = new FileInputStream(filePath3);
					} else {
						satellitesFile = getResources().openRawResource(
								R.raw.satellitelist);
						Toast.makeText(this, R.string.noList, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					satellitesFile = getResources().openRawResource(
							R.raw.satellitelist);
					Toast.makeText(this, R.string.noList, Toast.LENGTH_SHORT)
							.show();
				}
		}

		satReader = new BufferedReader(new InputStreamReader(
				satellitesFile));
		
		try {
			satellites.clear();
			// Each line is name;longitude with an optional third field, and negative longitudes
			// mean West. Lines whose second field is missing or not a number are skipped.
			while ((line = satReader.readLine()) != null) {
				String[] RowData = line.split(";");
	        	try {	                
	        		satLongitude = Double.parseDouble(RowData[1]);
	         	} catch (Exception e) {
	        		continue;
	         	}
	        	
				try {
					visibilityAngle = computeVisibilityAngle(currentLatitude,
							currentLongitude,
							satLongitude);
					String satelliteName = RowData[0];
					
					// Only satellites at or above the horizon are listed.
					if(visibilityAngle >= 0) {
						if(maxAngle<visibilityAngle)
						{
							maxAngle = visibilityAngle;
							// counter equals the index this item gets when it is added, so
							// maxAngleNo lets the list open at the highest satellite.
							maxAngleNo = counter;
						}
						try {
		
							HashMap<String, String> item = new HashMap<String, String>();
							// Keeps only the part of the name before the first " - ".
							if(RowData[0].contains(" - ")){
								RowData[0] = RowData[0].split(" - ")[0];
							}
							String[] satellitesProvider = RowData[0].split(", ");
							
							// Example: "-30.0" drops its sign and becomes "30.0°W", while "19.2"
							// becomes "19.2°E".
							if (Double.parseDouble(RowData[1]) < 0) {
								RowData[1] = RowData[1].substring(1);
								RowData[1] = (Math.abs(Double.parseDouble(RowData[1]))) + "\u00B0W";
							} else {
								RowData[1] = RowData[1] + "\u00B0E";
							}
							String provider = "";
							for(int i=0; i<satellitesProvider.length; i++){
								if(i != satellitesProvider.length - 1){
									provider += satellitesProvider[i] + "\n";
								} else {
									provider += satellitesProvider[i];
								}
							}

							// For the package list (type 1) the third field is the main text and
							// the name moves to sat2; a line lacking that field throws here and is
							// left out without notice.
							if(listType == 0 || listType == 2 ) {
								item.put("position", RowData[1]);
								item.put("sat", RowData[0]);
								item.put("sat2", "");
							} else {
								item.put("position", RowData[1]);
								item.put("sat2", RowData[0]);
								item.put("sat", RowData[2]);
							}
							satellites.add(item);
							counter++;
							
						} catch (Exception e) {
						}
					}	
				} catch (Exception e) {
					continue;
				}
			}
			satReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setListAdapter(adapter);
		// Scrolls to the satellite with the highest elevation.
		setSelection(maxAngleNo);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String selection = l.getItemAtPosition(position).toString();
		Float sat_longitude = (float) 0;
		HashMap<String, String> selectedItem = (HashMap<String, String>) l.getItemAtPosition(position);
		String selectedSat = selectedItem.get("sat");
		String selectedSat2 =  selectedItem.get("sat2");
		String satPosition = selectedItem.get("position");
		// Names may contain line breaks, which become ", " in the result.
		selectedSat = selectedSat.replace("\n", ", ");

		Intent i = new Intent();
		// "satellite" carries the readable name and position, for example "Name - 19.2°E".
		i.putExtra("satellite", selectedSat + " - " + satPosition);
		i.putExtra("satellite2", selectedSat2);

		// Reverses the list formatting: "30.0°W" becomes -30.0 and "19.2°E" becomes 19.2.
		if(satPosition.contains("\u00B0W")){
			satPosition = "-" + satPosition;
			satPosition = satPosition.replace("\u00B0W", "");
		} else {
			satPosition = satPosition.replace("\u00B0E", "");
		}
		i.putExtra("satellite_position", Double.parseDouble(satPosition));
		this.setResult(RESULT_OK, i);
		finish();
	}
}
