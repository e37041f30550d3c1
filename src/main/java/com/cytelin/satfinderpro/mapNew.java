/*
 * Shows a satellite-imagery map centred on a given position, with a red geodesic line to the point
 * on the equator beneath a geostationary satellite. The camera turns so the direction to that
 * satellite points up, unless north-up is chosen in settings. Position and satellite longitude
 * arrive as intent extras in onCreate, and the map arrives later in onMapReady; tapping the map
 * moves the position and redraws. Accelerometer and magnetometer readings are taken only between
 * onResume and onPause. They are smoothed into a heading that rotates the compass dial and a flat
 * map marker, and the heading text turns green when it is within 5 degrees of the satellite
 * bearing.
 */
package com.cytelin.satfinderpro;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class mapNew extends AppCompatActivity implements SensorEventListener, OnMapReadyCallback, GoogleMap.OnMapClickListener{
	SupportMapFragment mapFragment;
	CameraPosition cameraPosition;
	LatLng userPosition, satellitePosition;
	View mapView;
	Marker compassMarker;
	/**
	 * bearingToSatellite holds the bearing in degrees, 0 to 360, from bearingTo; the camera, the
	 * bearing arrow and the on-target check in onSensorChanged all read it.
	 */
	double latitude, longitude, satelliteLongitude, bearingToSatellite;
	private GoogleMap googleMap;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;

	protected ImageView compassDial;
	protected ImageView bearingArrow;
	protected TextView headingText;

	/**
	 * Degrees east of true north, set once in onCreate for the starting position and added to the
	 * magnetic azimuth to get a true heading.
	 */
	double magneticDeclination = 0;

	/**
	 * Low-pass filtered sensor vectors; they persist across events, so each reading moves them
	 * only part of the way.
	 */
	private float[] gravityValues = new float[3];
	private float[] geomagneticValues = new float[3];
	/**
	 * Both flags must be true before a rotation matrix is computed, since getRotationMatrix needs
	 * a gravity vector and a geomagnetic vector.
	 */
	private boolean hasGravity = false;
	private boolean hasGeomagnetic = false;
	private float[] rotationMatrix = new float[9];
	private float[] orientationAngles = new float[3];

	/**
	 * Smoothing weight from the lowPassFilter preference: 1 follows the raw readings, and smaller
	 * values react more slowly.
	 */
	float lowPassFactor = 0.3f;
	boolean northOnTop = false;
	/**
	 * False while the compass marker is hidden after refreshMap has re-created it.
	 */
	boolean markerShown = false;
	double compassOffset = 0;

	/**
	 * Last heading shown. The text and rotations update only when the rounded heading differs from
	 * it, so a first heading of exactly 0 leaves them untouched.
	 */
	int lastHeading = 0;

	int heading = 0;

	// azimuth from the phone position towards a geostationary satellite
	double bearingTo(double phone_lat, double phone_lon, double sat_lon ){
		double bearing;
		double latrad = Math.toRadians(phone_lat);
		// atan(tan(dlon)/sin(lat)) gives an angle from -90 to 90, and the steps below map it into
		// 0 to 360. Example: lat 45, lon 20, satellite 19.2 gives tan(0.8°)=0.01396, divided by
		// sin(45°) is 0.01975, atan is 1.13, plus 180 is 181.13, just west of south. At latitude 0
		// the division is by zero, giving ±90, or NaN when the longitudes match.
		bearing = Math.toDegrees(Math.atan(( Math.tan(Math.toRadians(phone_lon-sat_lon))/Math.sin(latrad))));
		// In the northern hemisphere a geostationary satellite lies to the south, so the angle is
		// measured from 180.
		if (phone_lat>0){
			bearing+=180;
		}

		// Southern hemisphere example: lat -30 with the same longitudes gives 0.01396/-0.5, so
		// atan is -1.6, which becomes 358.4, just west of north.
		if(bearing < 0) {
			bearing = 360 - Math.abs(bearing);
		}
		return bearing;
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Runs once the map requested by getMapAsync in onCreate is available; onResume may
		// already have run and skipped its map work while this field was null.
		this.googleMap = googleMap;
        if(this.googleMap != null){
    		userPosition= new LatLng(latitude, longitude);
    		// Latitude 0 puts the satellite marker on the equator at the satellite's longitude.
    		satellitePosition = new LatLng(0, satelliteLongitude);
            if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				final LinearLayout row = (LinearLayout) findViewById(R.id.row0);
				// Waits until the top row has been measured, so its height can place the location
				// button below it; the listener removes itself so this runs once.
				row.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						int width = row.getMeasuredWidth();
						int height = row.getMeasuredHeight();

						googleMap.setMyLocationEnabled(true);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
							row.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							row.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						// the location button is a sibling of the map view child with id 1
						View locationButton = ((View) mapView.findViewById(1).
								getParent()).findViewById(2);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
						// position at the top right, below the top row
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						// The top margin is the row height plus 20 pixels, and the right margin is
						// 20 pixels.
						params.setMargins(0, height + 20, 20, 0);

						locationButton.setLayoutParams(params);
					}
				});
                
                
            }else if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            		googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            googleMap.setOnMapClickListener(this);
            // Starts at zoom 18 over the position; refreshMap then keeps this zoom and tilt but
            // applies the bearing.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userPosition, 18f));
    		refreshMap();
   		 }

	}

	@Override
	public void onMapClick(LatLng point) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// A short 50 ms vibration confirms the tap.
		v.vibrate(50);
		latitude =  point.latitude;
		longitude = point.longitude;

		// The tapped point becomes the phone position, while magneticDeclination keeps the value
		// computed in onCreate for the starting position.
		bearingToSatellite = bearingTo(latitude, longitude, satelliteLongitude);

		CameraPosition.Builder builder;
		// The current zoom and tilt are carried over, so a tap only recentres the map and, unless
		// north is on top, rotates it.
		float zoom = googleMap.getCameraPosition().zoom;
		float disiredTilt = googleMap.getCameraPosition().tilt;

		googleMap.clear();
		userPosition= new LatLng(latitude, longitude);
		if(!northOnTop) {
			builder = new CameraPosition.Builder();
			builder.target(userPosition);
			builder.bearing((float) bearingToSatellite);
		}else{
			builder = new CameraPosition.Builder();
			builder.target(userPosition);
		}
		builder.tilt(disiredTilt);
		builder.zoom(zoom);
		cameraPosition = builder.build();

		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		refreshMap();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void refreshMap(){
		CameraPosition.Builder builder;
		float zoom = googleMap.getCameraPosition().zoom;
		float disiredTilt = googleMap.getCameraPosition().tilt;

		// clear removes every marker and line, so all of them are added again below and
		// compassMarker is replaced.
		googleMap.clear();
		userPosition= new LatLng(latitude, longitude);
		// Without an explicit bearing the builder leaves it at 0, which puts north up.
		if(!northOnTop) {
			builder = new CameraPosition.Builder();
			builder.target(userPosition);
			builder.bearing((float) bearingToSatellite);
		}else{
			builder = new CameraPosition.Builder();
			builder.target(userPosition);
		}
		builder.tilt(disiredTilt);
		builder.zoom(zoom);
		cameraPosition = builder.build();

		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
   		
   		// Your position
   		MarkerOptions opt = new MarkerOptions();
   		opt.title(getString(R.string.yourPosition));
   		opt.position(userPosition);
   		googleMap.addMarker(opt);

		// Satellite
		MarkerOptions opt2 = new MarkerOptions();
		opt2.title(getString(R.string.satellite));
		// satellitePosition is set only in onMapReady, so taps move only the user end of the line.
		opt2.position(satellitePosition);
		googleMap.addMarker(opt2);

   		PolylineOptions opt3 = new PolylineOptions();
   		// A geodesic line follows the shortest path over the globe rather than a straight line on
   		// the projection.
   		opt3.geodesic(true);
   		opt3.add(userPosition);
		opt3.add(satellitePosition);
   		opt3.width(5.0F);
   		opt3.geodesic(true);
   		opt3.color(Color.RED);
   		googleMap.addPolyline(opt3);
        
    	if(googleMap != null){
        	BitmapDescriptor compassIcon = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);
        	MarkerOptions opt4 = new MarkerOptions();
        	opt4.position(userPosition);
        	// zIndex 0.1 draws the compass above the default-zIndex position marker where they
        	// overlap, and flat keeps it lying on the map surface so it turns with the map.
        	opt4.zIndex(0.1f);
        	opt4.icon(compassIcon);
        	opt4.flat(true);
        	compassMarker = googleMap.addMarker(opt4);
        	// markerShown is reset, so the next heading change in onSensorChanged calls
        	// compassMarker.setVisible(true) once more.
        	compassMarker.setVisible(false);
        	markerShown = false;
	    	}

        	bearingToSatellite = bearingTo(latitude, longitude, satelliteLongitude);
			// Rotates the arrow image clockwise by the satellite bearing in degrees, separately
			// from the map camera.
			bearingArrow.setRotation((float)bearingToSatellite);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    	// Kept so that onMapReady can find the built-in location button inside the map view.
    	mapView = mapFragment.getView();

		Bundle extras  = getIntent().getExtras();

		// A missing key reads as 0.0.
		latitude = extras.getDouble("latitude");
		longitude = extras.getDouble("longitude");
		satelliteLongitude = extras.getDouble("satellitePosition");
		headingText = (TextView) findViewById(R.id.kompas);

        compassDial = (ImageView) findViewById(R.id.compass2g);
		bearingArrow = (ImageView) findViewById(R.id.compass2r);
		ImageView compassRing = (ImageView) findViewById(R.id.compass2);

		compassDial.setVisibility(View.VISIBLE);
		bearingArrow.setVisibility(View.VISIBLE);

		// SENSOR STUFF

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The sensors are only looked up here; listening starts in onResume.
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Declination at sea level for the current time; GeomagneticField takes the time in
		// milliseconds.
		GeomagneticField geomagneticField = new GeomagneticField(
				(float) latitude,
				(float) longitude,
				0,
				System.currentTimeMillis());
		magneticDeclination = geomagneticField.getDeclination();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent settingsIntent;
		// Opens the preference screen or the about screen; the result is always the default
		// handling's return value.
		if (item.getItemId() == R.id.show_settings) {
			settingsIntent = new Intent(mapNew.this, mapSettings.class);
			startActivity(settingsIntent);
		} else if (item.getItemId() == R.id.show_help) {
			settingsIntent = new Intent(mapNew.this, about.class);
			startActivity(settingsIntent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
		// Stops sensor updates while the activity is not in the foreground; onResume registers
		// both listeners again.
		sensorManager.unregisterListener(this, accelerometer);
		sensorManager.unregisterListener(this, magnetometer);
    }
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
    public void onResume() {
        super.onResume();
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        mapFragment.onResume();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The values are stored as strings and parsed here, so a non-numeric stored value makes
		// parseDouble throw NumberFormatException.
		String lpf = settings.getString("lowPassFilter", "0.3");
		lowPassFactor = (float) Double.parseDouble(lpf);
		northOnTop = settings.getBoolean("north_on_top", false);
		String offset = settings.getString("compassOffset", "0");
		compassOffset = Double.parseDouble(offset);
		// Recomputed on every resume so that the camera and arrow use the current position and the
		// freshly read north_on_top setting.
		bearingToSatellite = bearingTo(latitude, longitude, satelliteLongitude);
		CameraPosition.Builder builder;
		// Null until onMapReady has run.
		if(googleMap != null) {
			float zoom = googleMap.getCameraPosition().zoom;
			float disiredTilt = googleMap.getCameraPosition().tilt;

			googleMap.clear();
			userPosition = new LatLng(latitude, longitude);
			if (!northOnTop) {
				builder = new CameraPosition.Builder();
				builder.target(userPosition);
				builder.bearing((float) bearingToSatellite);
			} else {
				builder = new CameraPosition.Builder();
				builder.target(userPosition);
			}
			builder.tilt(disiredTilt);
			builder.zoom(zoom);
			cameraPosition = builder.build();

			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			refreshMap();
		}
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor == accelerometer) {
			if (gravityValues == null) {
				gravityValues = new float[3];
			}
			// Exponential smoothing: each value moves by lowPassFactor of the gap to the new
			// reading. With 0.3, starting at 0 and reading 9.8 twice gives 2.94, then 5.00.
			for (int i = 0; i < 3; i++) {
				gravityValues[i] +=
						lowPassFactor * (sensorEvent.values[i] - gravityValues[i]);
			}
			hasGravity = true;
		} else if (sensorEvent.sensor == magnetometer) {
			if (geomagneticValues == null) {
				geomagneticValues = new float[3];
			}
			for (int i = 0; i < 3; i++) {
				geomagneticValues[i] +=
						lowPassFactor * (sensorEvent.values[i] - geomagneticValues[i]);
			}
			hasGeomagnetic = true;
		}
		if (hasGravity && hasGeomagnetic) {
			// The inclination matrix is passed as null because only the rotation matrix is needed.
			SensorManager.getRotationMatrix(
					rotationMatrix,
					null,
					gravityValues,
					geomagneticValues);
			SensorManager.getOrientation(rotationMatrix, orientationAngles);
			// getOrientation gives the azimuth in radians from -π to π. In degrees it is shifted
			// by declination, offset and 360, then reduced mod 360; for example, -90 + 5 + 0 + 360
			// = 275.
			float azimuth = (float) (
					Math.toDegrees(orientationAngles[0]) + magneticDeclination + compassOffset + 360) % 360;

			// Rounding to whole degrees means the UI updates only when the heading changes by
			// about a degree.
			heading = Math.round(azimuth);

			if (heading != lastHeading) {
				String headingLabel = String.format("%d", heading) + "\u00B0";
				headingText.setText(headingLabel);
				lastHeading = heading;
				if(googleMap != null) {
						if (compassMarker != null) {
							// The marker is created hidden in refreshMap and shown on the first
							// heading change after that.
							if (!markerShown) {
								compassMarker.setVisible(true);
								markerShown = true;
							}
							compassMarker.setRotation(azimuth);

						}
					}
				compassDial.setRotation(azimuth);

				// angular distance, taking the wrap at 0/360 degrees into account
				int angleDiff = Math.abs((int)bearingToSatellite-(int)azimuth);
				if(angleDiff > 180){
					angleDiff = 360 - angleDiff;
				}
				if(angleDiff <=5){
					// Opaque light green as an ARGB value.
					headingText.setTextColor(0xff7fff00);
				} else {
					headingText.setTextColor(Color.WHITE);
				}
			}
		}
	}
}
