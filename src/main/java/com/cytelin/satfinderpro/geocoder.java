/*
 * Lets the user either keep GPS positioning or look up a place by name with the Android Geocoder
 * and return its coordinates to the calling activity. onCreate takes the useGPS flag from the
 * intent and the last phrase from the "settings" preferences, and wires the search button to
 * search. search fills the shared resultRows shown in the list and the parallel addressRows that
 * holds the coordinates. Tapping a row returns that row's latitude and longitude; any other pause
 * returns only the useGPS flag. The checkbox handler and a pick save both the flag and the phrase
 * to preferences, while onCreate saves only the flag.
 */
package com.cytelin.satfinderpro;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** geocoder - standard search.
 * Also saves / loads the useGPS setting and the search phrase.
 * */


public class geocoder extends ListActivity {

	EditText searchText;
	String searchPhrase;
	Button searchButton;
	boolean useGPS = true;
	SimpleAdapter resultAdapter;
	/**
	 * Static, so the rows survive across instances of this activity; resultAdapter is built over
	 * this list.
	 */
	final static ArrayList<HashMap<String, String>> resultRows = new ArrayList<HashMap<String, String>>();
	public List<Address> addresses;
	/**
	 * Each entry is {name, first address line, latitude, longitude} as strings; entry i matches
	 * row i of resultRows, which onListItemClick relies on.
	 */
	public List<String[]> addressRows = new ArrayList<String[]>(); // rows of results from geocoding - contains latitude and longitude;
	


	/**
	 * Runs two lookups for up to 10 matches each. The first, in the default locale, only decides
	 * whether anything was found; the rows are built from the second. Both lists are cleared on
	 * each path below, so old results never mix with new ones.
	 */
	private void search(String phrase) {
		try {
			addresses = new Geocoder(getBaseContext(), Locale.getDefault()).getFromLocationName(phrase, 10);
			
			List<Address> addresses2 = new Geocoder(this)
				.getFromLocationName(phrase, 10);

			if (addresses != null && !addresses.isEmpty()) {
				
				// Clear the result list for a new search
		        resultRows.clear();
		        addressRows.clear();
				
				
				// The first lookup found matches but the second did not, so the message is shown
				// and both lists stay empty.
				if (addresses2.size()==0){
					Toast.makeText(this, getResources().getString(R.string.foundNothing),
							Toast.LENGTH_LONG).show();
					
					HashMap<String, String> mValue = new HashMap<String, String>();
					mValue.clear();
		
						
				}else{


					for (int i=0; i<addresses2.size(); i++){

						HashMap<String, String> mValue = new HashMap<String, String>();
							
						mValue.clear();


						// An address with no lines gives -1 here, matches neither branch and is
						// left out of both lists, which keeps them aligned.
						int  maxAddressLineIndex = addresses2.get(i).getMaxAddressLineIndex();
						if (maxAddressLineIndex>=1){	


							addressRows.add(new String[] {addresses2.get(i).getAddressLine(1),addresses2.get(i).getAddressLine(0),Double.toString(addresses2.get(i).getLatitude()),Double.toString(addresses2.get(i).getLongitude())});

							mValue.put("pen", addresses2.get(i).getAddressLine(0));

								if ( addresses2.get(i).getAdminArea()!=null) {
									mValue.put("price",addresses2.get(i).getAdminArea());
								}
							resultRows.add(mValue);
				

						}

						if (maxAddressLineIndex==0){

							mValue.put("pen", addresses2.get(i).getAddressLine(0));
							mValue.put("color", addresses2.get(i).getLatitude() + " / "	+ addresses2.get(i).getLongitude());

							addressRows.add(new String[] {addresses2.get(i).getAddressLine(0),addresses2.get(i).getAddressLine(0),Double.toString(addresses2.get(i).getLatitude()),Double.toString(addresses2.get(i).getLongitude())});

							mValue.put("pen", addresses2.get(i).getAddressLine(0));
							
								if ( addresses2.get(i).getAdminArea()!=null) {
									mValue.put("price",addresses2.get(i).getAdminArea());
								}

							resultRows.add(mValue);
						}
					}

				}
			}
			else{
				// No matches or a null result: clearing both lists makes the next setListAdapter
				// show an empty list.
				Toast.makeText(this, getResources().getString(R.string.foundNothing), Toast.LENGTH_LONG).show();
				resultRows.clear();
				addressRows.clear();

			}
		} catch(IOException exception) {
			exception.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.foundNothing), Toast.LENGTH_LONG).show();
			resultRows.clear();
			addressRows.clear();
		}


		
	}

	/** for the useGPS CheckBox **/
	public void onCheckboxClicked(View view) {
	    // Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	    SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

	    
	    // Only the useGPS checkbox is handled, but the current flag and phrase are saved below for
	    // any view.
	    switch(view.getId()) {
	        case R.id.useGPS:
	            // GPS mode disables manual search and empties the results, rebinding the adapter
	            // so that the cleared list is shown.
	            if (checked) {

	            	useGPS = true;
	            	searchText.setEnabled(false);
	            	searchButton.setEnabled(false);

	        	    
					// clear previous search results
	            	resultRows.clear();
					addressRows.clear();
					setListAdapter(resultAdapter);
			
				} else {

					useGPS = false;
					searchText.setEnabled(true);
	            	searchButton.setEnabled(true);

				}
	            break;

	    }
	    SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("useGPS", useGPS);
		editor.putString("searchPhrase", searchPhrase);
		editor.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.geocoder_mod);

		// link variables to the respective controls
		searchText = (EditText) findViewById(R.id.searchtext);
		searchButton = (Button) findViewById(R.id.searchbutton);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras must be non-null; useGPS defaults to true when the key is absent.
		useGPS = extras.getBoolean("useGPS",true);
		CheckBox mCheckBox = (CheckBox) findViewById(R.id.useGPS);
		if (useGPS != mCheckBox.isChecked()) {
			mCheckBox.setChecked(useGPS);
		}
				
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // Stores the flag from the intent at once, before the saved phrase is read.
	    editor.putBoolean("useGPS", useGPS);
	    editor.commit();
		searchPhrase = settings.getString("searchPhrase","");
		if (! searchPhrase.isEmpty()) {
			searchText.setText(searchPhrase);
		}
	
		
		// Each row shows "pen" in text1 and "price" in text2.
		String[] from = { "pen","price","color"};
		int[] to = { R.id.text1,R.id.text2 };
		resultAdapter = new SimpleAdapter(this, resultRows,
				R.layout.custom_row_view, from, to);
		if (useGPS) {
			searchText.setEnabled(false);
        	searchButton.setEnabled(false);
		}
		searchButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hides the keyboard, runs the lookup on the UI thread, then rebinds the
						// adapter to show the new rows.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchText.getWindowToken(), 0);
						String s = searchText.getText().toString();
						searchPhrase = s;
						search(s);
						setListAdapter(resultAdapter);
					}

				});

	}

	/**
	 * This method is fired when an item in the list is selected
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes addressRows directly, which is valid only because search adds to both
		// lists in the same order.
		String[] latlon = addressRows.get(position);

		double dlat = Double.parseDouble(latlon[2]);
		double dlon = Double.parseDouble(latlon[3]);
		Intent intent = new Intent();
		intent.putExtra("geoLatitude", dlat);
		intent.putExtra("geoLongitude", dlon);
		// A picked place always means manual coordinates, so useGPS is sent as false whatever the
		// field holds.
		intent.putExtra("useGPS", false);
		setResult(RESULT_OK, intent);

		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // Preferences get the field's value, which may differ from the false sent in the result.
	    editor.putBoolean("useGPS", useGPS);
	    editor.putString("searchPhrase", searchPhrase);
	    editor.commit();

	    // finish marks the activity as finishing, so the onPause that follows keeps this result.
	    finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause sets a result carrying only useGPS and closes this screen, unless the screen is
		// already finishing, so the result of a picked place is kept.
		if (isFinishing()) return;
		Intent i = new Intent();
		i.putExtra("useGPS", useGPS);
		setResult (RESULT_OK,i);
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}

}
