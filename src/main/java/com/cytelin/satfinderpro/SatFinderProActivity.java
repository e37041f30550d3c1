/*
 * Turns the device position and a chosen satellite's orbital longitude into pointing values
 * (bearing, elevation and tilt), and shows a live compass needle against the target bearing.
 * Position comes from fused location updates (onConnected and onLocationChanged feed
 * refreshPosition) or from coordinates returned by the geocoder screen. refreshPosition recomputes
 * declination and the pointing values, updates the views and starts a background address lookup.
 * Accelerometer and magnetometer events are low-pass filtered into shared arrays, and once gravity
 * data exists each magnetometer event drives updateOrientation, which turns the green needle.
 * Screen results arrive in onActivityResult and are saved to the "settings" preferences, which
 * onResume reads back; apiClient must be built in onCreate before onStart, onResume or onPause use
 * it.
 */
package com.cytelin.satfinderpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SatFinderProActivity extends AppCompatActivity implements
        SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Request code for the camera permission request; onRequestPermissionsResult matches it to
     * open the AR view once the user grants access.
     */
    static final int cameraRequestCode = 123;
    ImageView elevationImage;
    ImageView tiltImage;
    ImageView compassImage;
    ImageView compassRedImage;
    ImageView compassGreenImage;
    /**
     * Working position used by every calculation; refreshPosition copies it from the latest fix or
     * from the geocoded coordinates. It starts at 0,0 until one of them arrives.
     */
    double latitude;          // coords
    double longitude;
    /**
     * Position returned by the geocoder screen (request code 2), saved as floats and restored in
     * onResume; used in place of the fix when useGps is false.
     */
    double geoLatitude;          // coords
    double geoLongitude;
    /**
     * Radius in metres from Location.getAccuracy, shown after the coordinates; set to 0 for a
     * geocoded position.
     */
    double accuracy;          // accuracy of position determination

    /**
     * Degrees from GeomagneticField, added to the magnetic heading in updateOrientation and passed
     * to the AR view.
     */
    double magneticDeclination;     // calculated magnetic declination

    protected TextView positionView;
    protected TextView cityView;
    protected TextView addressView;
    protected TextView compassText;
    protected TextView azimuthView;          // Text views
    protected TextView elevationView;
    protected TextView tiltView;
    protected TextView selectedSatelliteView;

    protected TextView selectedSatellite2View;


    private Sensor magnetometer;

    private SensorManager sensorManager;            // sensors
    ImageView azimuthImage1;
    protected ImageView compassRedView;
    protected ImageView compassGreenView;
    private Sensor accelerometer;

    /**
     * Display names shown in the two satellite views; an empty second name hides its view in
     * refreshPosition.
     */
    String satelliteName="";                       // selected satellite
    String satellite2Name="";
    /**
     * Orbital longitude of the satellite in degrees, on the same scale as longitude, since the
     * formulas subtract one from the other; restored in onResume with a default of 19.2.
     */
    double satellitePosition=0;                 // satellite position
    /**
     * Read from the "satelliteList" preference in onResume and passed to the satellite selection
     * screen.
     */
    int listType=0;
    int locationRequestCode;

    /**
     * getRotationMatrix accepts a 9 or 16 element array; getOrientation fills only the first three
     * entries of orientationAngles (azimuth, pitch, roll).
     */
    private float[] rotationMatrix = new float[16];
    private float[] orientationAngles = new float[4];
    /**
     * Filtered accelerometer vector; it stays null until the first accelerometer event, and
     * orientation is not computed before that.
     */
    float[] gravityValues;               // filtered values
    float[] geomagneticValues;
    private boolean debugVector = false;
    /**
     * Displayed heading in degrees, kept in 0..360 and half-averaged with each new reading.
     */
    float smoothedAzimuth=0;
    /**
     * Overwritten in onResume from the "lowPassFilter" preference, default "0.3".
     */
    float lowPassFactor = 0.1f;                     //0 - heavy filtering; 1 - no filtering
    double test=0;
    private GoogleApiClient indexClient;

    /**
     * Target heading in degrees clockwise from north and target elevation, both set by
     * refreshPosition; the red needle, the green-text check and the AR view use them.
     */
    double bearingToSatellite=0;
    double elevationToSatellite=0;
    /**
     * Degrees from the "compassOffset" preference, added to every computed heading.
     */
    double compassOffset=0;
    /**
     * Selects the position source in refreshPosition: the last fix when true, the geocoded
     * coordinates when false.
     */
    boolean useGps=true;
    /**
     * Copy of useGps that onResume checks before starting location updates.
     */
    protected Boolean gpsEnabled;

    /**
     * True until the first refreshPosition, which makes the two needles visible once there are
     * values to point with.
     */
    boolean indicatorsPending=true;


    /**
     * Most recent fix; null until onConnected finds a last known location or onLocationChanged
     * delivers one.
     */
    protected Location lastLocation;


    /**
     * Fused location client made in buildApiClient, connected in onStart and disconnected in
     * onStop.
     */
    protected GoogleApiClient apiClient;

    protected LocationRequest locationRequest;









    /**
     * Exponential moving average g = g + alpha*(x - g). With alpha 0.3, g at 0 and a steady
     * reading of 9.8, g goes 2.94, then 5.00, and so on, so starting from zero makes the first
     * readings ramp up.
     */
    private void filterGravity(SensorEvent event) {
        // Apply a low-pass filter to remove high-frequency noise
        if (gravityValues == null) {
            gravityValues = new float[3]; // start from zero
        }

        float alpha = lowPassFactor; // Choose a smoothing factor (0 < alpha < 1)
        for (int i = 0; i < 3; i++) {
            gravityValues[i] = gravityValues[i] + alpha * (event.values[i] - gravityValues[i]);
        }
    }
    /**
     * Used by openArView to fall back to a toast on devices without a camera.
     */
    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    /**
     * Same filter for the magnetometer; only this path triggers updateOrientation, so the heading
     * refreshes at the magnetometer event rate.
     */
    private void filterGeomagnetic(SensorEvent event) {
        // Similar filtering logic to filterGravity
        if (geomagneticValues == null) {
            geomagneticValues = new float[3]; // start from zero
        }
        float alpha = lowPassFactor; // Choose a smoothing factor (0 < alpha < 1)
        for (int i = 0; i < 3; i++) {
            geomagneticValues[i] = geomagneticValues[i] + alpha * (event.values[i] - geomagneticValues[i]);
        }
        // getRotationMatrix needs both vectors, so nothing is computed until an accelerometer
        // event has set gravityValues.
        if (gravityValues != null) {
            updateOrientation();
        }
    }
    /**
     * Tilt from atan2(tan lat, sin(satPos - lon)) minus 90, plus 180 south of the equator. At lat
     * 52, lon 21, sat 19.2: sin(-1.8°) is -0.0314 and tan 52° is 1.28, so atan2 gives about 91.4
     * and the tilt is 1.4°; with the satellite due south it is 0.
     */
    private double tiltAngle(double lat,double long1,double satPos){
        return Math.toDegrees(Math.atan2(Math.tan(Math.toRadians(lat)),Math.sin(Math.toRadians(satPos-long1))))-90.0+(lat<0.0?180.0:0.0);
    }

    /**
     * Turns the filtered vectors into a heading, applies screen rotation, declination and offset,
     * smooths it, then rotates the green needle and colours the heading text. If getRotationMatrix
     * returns false, nothing on screen changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateOrientation() {
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, geomagneticValues)) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            float azimuthInRadians = orientationAngles[0];
            // getOrientation gives azimuth in -pi..pi, so degrees fall in -180..180; the later 360
            // + ... % 360 brings the value into 0..360.
            float azimuthInDegrees = azimuthInRadians * (float) (180.0 / Math.PI);
            float pitchInRadians = orientationAngles[1];
            float rollInRadians = orientationAngles[2];

            // Get device orientation
            WindowManager mWinMgr =
                    (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int displayRotation;
            // Build.VERSION.SDK is the API level as a string. Levels below Froyo have only
            // getOrientation.
            if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)  {
                displayRotation = mWinMgr.getDefaultDisplay().getOrientation();
            } else {
                displayRotation = mWinMgr.getDefaultDisplay().getRotation();
            }
            double orient = 0.0;
            // Screen rotation is added to the heading, so ROTATION_90 adds 90°; any other value
            // leaves orient at 0.
            switch (displayRotation) {
                case Surface.ROTATION_0: orient = 0.0;
                    break;
                case Surface.ROTATION_90: orient = 90.0;
                    break;
                case Surface.ROTATION_180: orient = 180.0;
                    break;
                case Surface.ROTATION_270: orient = 270.0;
                    break;
            }

            // Compensate for screen orientation and magnetic declination and rotate needle
            double newAzimuth = (360.0f + azimuthInDegrees + orient + magneticDeclination + compassOffset) % 360;
            // Averages along the shorter arc and keeps 0..360, so that 359 and 1 give 0, not 180.
            if (newAzimuth - smoothedAzimuth > 180) newAzimuth -= 360;
            // Example: smoothed 10, new 350. 350 - 10 exceeds 180, so new becomes -10, and (10 -
            // 10)/2 + 360 gives 360, which % 360 makes 0.
            if (smoothedAzimuth - newAzimuth > 180) newAzimuth += 360;
            // Each event moves the heading halfway toward the new reading, which adds smoothing on
            // top of the low-pass filter.
            smoothedAzimuth = (float) ((smoothedAzimuth + newAzimuth) / 2 + 360) % 360;

            // The int cast truncates, so 123.9 shows as "123°".
            compassText.setText((int) smoothedAzimuth + "°");
            // View.setRotation exists from API 11 (Honeycomb) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                compassGreenView.setRotation(smoothedAzimuth);

            }
            // The needle counts as on target when within 5° of the computed bearing, taking the
            // wrap at 0/360 degrees into account, and the heading text turns green.
            double deltaAzimuth = Math.abs(smoothedAzimuth - bearingToSatellite);
            // Example: smoothed 358, bearing 2 gives 356, folded to 4, which is under 5, so the
            // text turns green.
            if (deltaAzimuth > 180) deltaAzimuth = 360 - deltaAzimuth;

            // Check if deltaAzimuth is within the desired threshold (5 degrees)
            if (deltaAzimuth<5) {
                compassText.setTextColor(Color.GREEN); // Set the text color to green
            } else {
                compassText.setTextColor(Color.WHITE); // Reset the text color
            }


        }

    }
    /**
     * Picks the position source, recomputes declination, bearing, elevation and tilt, updates the
     * views and the red needle, then starts a thread to look up the address. It runs on the UI
     * thread from location callbacks and activity results.
     */
    @SuppressLint("MissingPermission")

    private void refreshPosition(){

        if (useGps == true) {
            // With GPS selected but no fix yet, the previous latitude and longitude stay in use,
            // which is 0,0 on first start.
            if (lastLocation !=null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                accuracy = lastLocation.getAccuracy();
            }
        }
        else{
            // The geocoded position is treated as exact, so the shown accuracy is 0.
            latitude=geoLatitude;
            longitude=geoLongitude;
            accuracy=0;
        }

        // Recomputed on every refresh because declination depends on place and time.
        magneticDeclination = declinationAt(latitude, longitude);


        // Uses the default locale, so the decimal separator follows the device, e.g. "52.229700,
        // 21.012200 [± 12.0 m]".
        positionView.setText(String.format("%.6f, %.6f [± %.1f m]",latitude,longitude,accuracy));


        bearingToSatellite=bearingTo(latitude,longitude,satellitePosition);
        elevationToSatellite = elevationTo(latitude, longitude, satellitePosition);

        azimuthView.setText(String.format("%.1f°",bearingToSatellite));

        elevationView.setText(String.format("%.1f°",elevationToSatellite));

        tiltView.setText(String.format("%.1f°",tiltAngle(latitude,longitude,satellitePosition)));
        selectedSatelliteView.setText(satelliteName);

        // A null second name from an activity result would reach isEmpty here, so only empty
        // strings hide the view.
        if(satellite2Name.isEmpty()){
            selectedSatellite2View.setVisibility(View.GONE);
        }
        else {
            selectedSatellite2View.setVisibility(View.VISIBLE);
            selectedSatellite2View.setText(satellite2Name);
        }


        //compass

        compassRedView.setRotation((float)bearingToSatellite);

        // Runs once: the needles stay hidden until the first set of values exists.
        if(indicatorsPending==true){
            indicatorsPending=false;
            compassGreenView.setVisibility(View.VISIBLE);
            compassRedView.setVisibility(View.VISIBLE);

        }
        // Geocoder.getFromLocation blocks, so the lookup runs off the UI thread and posts results
        // back with runOnUiThread. Each refresh starts a new thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                //city request
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Marks a lookup in progress; each call appends another asterisk until a
                        // result replaces the text.
                        cityView.setText(cityView.getText() + "*");
                        addressView.setText(addressView.getText() + "*");
                    }
                });

                // latitude and longitude are read from the fields when the thread runs, so a
                // refresh in between can change what is looked up.
                final List<String> address = lookupAddress(latitude,longitude);
                final int count = address.size();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // List order from lookupAddress is street line first, postal code and
                        // locality second; a single entry goes to the address view even when it is
                        // the postal line.
                        if(count==0){
                            cityView.setText("---");
                            addressView.setText("---");}
                        if(count==1){
                            cityView.setText("---");
                            addressView.setText(address.get(0));}
                        if(count>1) {
                            cityView.setText(address.get(1));
                            addressView.setText(address.get(0));
                        }
                    }
                });

            }
        });
        thread.start();

    }

    /**
     * Bearing from atan(tan(lon - sat) / sin lat), plus 180 in the northern hemisphere, with
     * negatives mapped into 0..360. At lat 52, lon 21, sat 19.2: 0.0314/0.788 gives atan 2.28,
     * plus 180 is 182.3°, just west of south. At lat -30 the same longitudes give -3.6, which
     * becomes 356.4°.
     */
    double bearingTo(double lat, double lon, double sat_position){
        double dLongitude = Math.toRadians(lon-sat_position);
        double y = Math.tan(dLongitude);
        double x = Math.sin(Math.toRadians(lat));

        // At lat 0 x is 0, so the division gives an infinity and atan returns ±90 before the
        // adjustments.
        double bearing = Math.toDegrees(Math.atan(y/x));
        if (lat>0.0) bearing+=180;
        if (bearing<0) bearing=360-Math.abs(bearing);
        return bearing;
    }

    /**
     * Blocking reverse geocode that returns up to two lines: thoroughfare plus feature name, then
     * postal code plus locality. An empty list means no match; an IOException gives two "---"
     * entries.
     */
    public List<String> lookupAddress(double lat, double lon){
        String strAddress = "";
        String strAddress1 = "";
        List<String> strAddressTab=new ArrayList<>();
        Geocoder geocoder = new Geocoder(this.getBaseContext(),Locale.getDefault());
        List<Address> addresses;
        try {
            // Asks for at most one result, and only the first Address is read.
            addresses = geocoder.getFromLocation(lat, lon,1);

            if (addresses != null && addresses.size()>0) {

                if(addresses.get(0).getThoroughfare()!=null)strAddress=addresses.get(0).getThoroughfare();
                if(addresses.get(0).getFeatureName()!=null) {
                    if (strAddress != "") strAddress = strAddress + " " + addresses.get(0).getFeatureName();
                    else strAddress = addresses.get(0).getFeatureName();
                }
                // A line is added once one of its parts has been assigned, e.g. "Main St" and "5"
                // give "Main St 5", and a missing thoroughfare gives just "5".
                if(strAddress!="")strAddressTab.add(strAddress);

                if(addresses.get(0).getPostalCode()!=null)strAddress1=addresses.get(0).getPostalCode();
                if(addresses.get(0).getLocality()!=null) {
                    if (strAddress1 != "") strAddress1 = strAddress1 + " " + addresses.get(0).getLocality();
                    else strAddress1 = addresses.get(0).getLocality();
                }
                if(strAddress1!="") strAddressTab.add(strAddress1);

            }
        } catch (IOException e) {

            // Two entries make count 2 in refreshPosition, so both views show "---".
            strAddressTab.add("---");
            strAddressTab.add("---");
        }
        return strAddressTab;
    }

    /**
     * Reconnects straight away; location updates restart from onConnected.
     */
    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();
    }
    @SuppressLint("MissingPermission")

    @Override
    public void onLocationChanged(Location location) {
        // Every fix passes the locationRequest filters (interval and 3 m displacement) before it
        // arrives here, and each one triggers a full refresh and address lookup.
        lastLocation=location;
        refreshPosition();
    }

    /**
     * Failures are ignored, so the screen keeps its previous or geocoded position.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    // Magnetic declination and elevation request

    double declinationAt(double latitude, double longitude) {

        // Uses altitude 0 and the current time; GeomagneticField gives declination in degrees,
        // positive east.
        GeomagneticField gmf = new GeomagneticField((float)latitude,(float)longitude,0,System.currentTimeMillis());
        return gmf.getDeclination();
    }

    /**
     * a is cos of the longitude difference and b is cos latitude. Example at lat 52 with dlon 0:
     * ab is 0.6157, (0.6157 - 0.1512)/sqrt(1 - 0.379) is 0.590, and atan gives about 30.5°.
     * Negative results mean below the horizon.
     */
    double elevationTo(double lat, double lon, double sat_position){
        double dlon = sat_position - lon;
        double a = Math.cos(Math.toRadians(dlon));
        double b = Math.cos(Math.toRadians(lat));
        return Math.toDegrees(Math.atan((a*b-0.1512)/Math.sqrt(1-a*a*b*b)));
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Seeds the screen from the last known location only if no fix has arrived yet; without
        // either location permission it returns before requesting updates.
        if(lastLocation == null) {

            if (
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if (lastLocation != null) {
                    refreshPosition();
                }
            }
        }

        // Requested even when useGps is false; refreshPosition ignores the fix in that case.
        startLocationUpdates();

    }


    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder=new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();

        // Building the request here means locationRequest exists before onConnected can call
        // startLocationUpdates.
        createLocationRequest();
    }


    protected void createLocationRequest() {
        // Updates every 10 s at most, no faster than every 3 s, only after at least 3 m of
        // movement, with high accuracy priority.
        locationRequest = new LocationRequest();

        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(3000L);

        locationRequest.setSmallestDisplacement(3);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);



    }

    /**
     * Required by SensorEventListener; accuracy changes are not acted on.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { //must have

    }


    /**
     * Handles results from the satellite selector (request code 1) and the geocoder screen (2),
     * saves them to "settings" and refreshes; a cancelled result reloads the source choice
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent received_intent)

    {


        super.onActivityResult(requestCode, resultCode,received_intent);
        // Returns before the request-specific branches, all of which read extras from
        // received_intent.
        if (resultCode == RESULT_CANCELED){
            // read preferences gps or geocoding and reset location acquisition

            final SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

            useGps                     = prefs.getBoolean("useGPS", true);
            gpsEnabled=useGps;
            refreshPosition();
            return;


        }
         // getDoubleExtra falls back to 0 when "satellite_position" is missing.
         if (requestCode==1){

            satelliteName=received_intent.getStringExtra("satellite");
            satellite2Name=received_intent.getStringExtra("satellite2");

            satellitePosition=received_intent.getDoubleExtra("satellite_position",0);


            final SharedPreferences prefs = getSharedPreferences("settings",Context.MODE_PRIVATE);
            SharedPreferences.Editor  edit = prefs.edit();
            edit.putString("satellite",satelliteName);
            edit.putString("satellite2",satellite2Name);
            edit.putFloat("satellite_position",(float)satellitePosition);
            // commit writes synchronously, so the values are stored before onResume, which follows
            // this callback, reads "settings" back.
            edit.commit();

            refreshPosition();

        }
        // The chosen source is saved so onResume and a later cancelled result restore the same
        // choice.
        if (requestCode==2){

            useGps=received_intent.getBooleanExtra("useGPS",true);

            geoLatitude=received_intent.getDoubleExtra("geoLatitude",0);
            geoLongitude=received_intent.getDoubleExtra("geoLongitude",0);
            gpsEnabled=useGps;

            final SharedPreferences prefs = getSharedPreferences("settings",Context.MODE_PRIVATE);
            SharedPreferences.Editor  edit = prefs.edit();
            edit.putBoolean("useGPS",useGps);
            edit.putFloat("geoLatitude",(float)geoLatitude);
            edit.putFloat("geoLongitude",(float)geoLongitude);
            edit.commit();

            // With GPS selected there is no refresh here; the next location fix triggers one.
            if (useGps==false){

                refreshPosition();
            }

        }
    }
    /**
     * Binds views and sensors, sizes the icons from the screen width, asks for location permission
     * if needed and builds both API clients; onStart connects them later.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        positionView = (TextView) findViewById(R.id.txtPosition);
        cityView = (TextView) findViewById(R.id.txtCity);
        addressView = (TextView) findViewById(R.id.txtAddress);

        compassText=(TextView) findViewById(R.id.Kompas);
        azimuthView=(TextView) findViewById(R.id.Azymut);

        elevationView=(TextView) findViewById(R.id.Elewacja);
        tiltView=(TextView) findViewById(R.id.Tilt);

        selectedSatelliteView=(TextView) findViewById(R.id.txtSelectedSatellite);

        selectedSatellite2View=(TextView) findViewById(R.id.txtSelectedSatellite2);
        compassGreenView=(ImageView) findViewById(R.id.compassGreen);
        compassRedView=(ImageView) findViewById(R.id.compassRed);

        //Android sensors (compass)
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        RelativeLayout relativeLayout=(RelativeLayout)this.findViewById(R.id.relativeLayout1);
        RelativeLayout relativeLayout2=(RelativeLayout)this.findViewById(R.id.relativelayout2);
        RelativeLayout relativeLayout3=(RelativeLayout)this.findViewById(R.id.relativelayout3);
        RelativeLayout relativeLayout4=(RelativeLayout)this.findViewById(R.id.relativelayout4);

        azimuthImage1=(ImageView)this.findViewById(R.id.azimuth1);
        elevationImage=(ImageView)this.findViewById(R.id.elevation1);
        tiltImage=(ImageView)this.findViewById(R.id.tilt1);
        compassImage=(ImageView)this.findViewById(R.id.compass1);
        compassRedImage=(ImageView)this.findViewById(R.id.compassRed);
        compassGreenImage=(ImageView)this.findViewById(R.id.compassGreen);

        //If the image views still hold bitmaps from an earlier run, release them
        if (azimuthImage1.getDrawable()!=null){
            ((BitmapDrawable) azimuthImage1.getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) elevationImage.getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) tiltImage.getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) compassImage.getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) compassRedImage.getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) compassGreenImage.getDrawable()).getBitmap().recycle();
        }

        //set images for imageviews
        azimuthImage1.setImageResource(R.drawable.azimuth1);
        elevationImage.setImageResource(R.drawable.elevation1);
        tiltImage.setImageResource(R.drawable.tilt1);
        compassImage.setImageResource(R.drawable.compass1);
        compassRedImage.setImageResource(R.drawable.compassred);
        compassGreenImage.setImageResource(R.drawable.compassgreen);

        //calculate imageviews size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Example: width 1080 gives icons of 308 px and a margin of (1080 - 924)/3 = 52 px.
        int base_icon_size = (int) (width/3.5); // based on width
        int vertical_margin = ((int)(width - 3*base_icon_size))/3;

        //icon sizes
        azimuthImage1.setMaxWidth(base_icon_size);
        elevationImage.setMaxWidth(base_icon_size);
        azimuthImage1.setMaxHeight(base_icon_size);
        elevationImage.setMaxHeight(base_icon_size);

        tiltImage.setMaxWidth(base_icon_size);
        tiltImage.setMaxHeight(base_icon_size);
        azimuthImage1.getLayoutParams().height=base_icon_size;
        azimuthImage1.getLayoutParams().width=base_icon_size;
        elevationImage.getLayoutParams().height=base_icon_size;
        elevationImage.getLayoutParams().width=base_icon_size;
        tiltImage.getLayoutParams().height=base_icon_size;
        tiltImage.getLayoutParams().width=base_icon_size;

        //compass images

        ((ViewGroup.MarginLayoutParams) compassImage.getLayoutParams()).setMargins(0, vertical_margin, 0, vertical_margin);
        ((ViewGroup.MarginLayoutParams) compassRedImage.getLayoutParams()).setMargins(0, vertical_margin, 0, vertical_margin);
        ((ViewGroup.MarginLayoutParams) compassGreenImage.getLayoutParams()).setMargins(0, vertical_margin, 0, vertical_margin);

        // Screens wider than 320 px get a larger compass, width/3 (360 px at 1080), while the
        // margins keep the value worked out above.
        if (width> 320) base_icon_size = width/3;

        compassImage.setMaxHeight(base_icon_size);
        compassImage.setMaxWidth(base_icon_size);
        compassImage.getLayoutParams().height=base_icon_size;
        compassImage.getLayoutParams().width=base_icon_size;
        compassRedImage.getLayoutParams().height=base_icon_size;
        compassRedImage.getLayoutParams().width=base_icon_size;
        compassGreenImage.getLayoutParams().height=base_icon_size;
        compassGreenImage.getLayoutParams().width=base_icon_size;
//      Location code
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // Placeholder text until a fix or geocoded position is shown.
            Resources resources=getResources();
            positionView.setText(resources.getText(R.string.noGPS));
        }





        gpsEnabled= useGps;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when no rationale should be shown; otherwise nothing is
            // asked here and the position line keeps the placeholder text.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        locationRequestCode);
            }
        }
        gpsEnabled= useGps;
        buildApiClient();

        // Second client, for app indexing only, connected in onStart and disconnected in onStop.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(AppIndex.API);
        indexClient = builder.build();



    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Requests 1 and 2 return through onActivityResult; the other screens open without a
        // result. Each screen gets the current working position, which may still be 0,0.
        Intent intent;
        if (item.getItemId()==R.id.selectSatellite){

            intent = new Intent(this, selectSat_new.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);
            bundle.putInt("listType", listType);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        }
        else if(item.getItemId()==R.id.show_map){
            intent = new Intent(this, mapNew.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);
            bundle.putDouble("satellitePosition", satellitePosition);
            intent.putExtras(bundle);
            startActivity(intent);

        }
        else if(item.getItemId()==R.id.show_ar){

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The AR view opens only when permission is already granted. Otherwise it is
                // asked for on every tap, even once refused, and the view opens from
                // onRequestPermissionsResult after the user grants it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        cameraRequestCode);
            } else {
                openArView();

            }

        }
        else if(item.getItemId()==R.id.show_settings){
            intent=new Intent(this,mapSettings.class);
            startActivity(intent);
        }
        else if (item.getItemId()==R.id.geocoder){
            intent = new Intent(this, geocoder.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("useGPS",useGps);
            intent.putExtras(bundle);
            startActivityForResult(intent, 2);

        }
        else if (item.getItemId()==R.id.channels) {
            intent=new Intent(this,channels_new.class);
            startActivity(intent);

        }
         else if (item.getItemId()==R.id.show_help) {
            intent=new Intent(this,about.class);
            startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * removeLocationUpdates needs a connected client, hence the check; sensors are also released
     * so no events arrive while paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
    }
    /**
     * Only the camera request is handled; other request codes fall through with no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull  int[] grantResults) {
        switch (requestCode) {
            // A refused or cancelled request leaves the AR view closed.
            case cameraRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted, open the AR view
                   openArView();
                }
            }
        }
    }
    /**
     * Restarts updates and sensors, then reloads filter, offset, list type, satellite and position
     * source from preferences. The new values show at the next sensor event or refresh.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // If the client is not connected yet, onConnected starts the updates later.
        if (apiClient.isConnected() && gpsEnabled){
            startLocationUpdates();

        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // A non-numeric stored string makes parseDouble throw NumberFormatException.
        lowPassFactor = (float) Double.parseDouble(prefs.getString("lowPassFilter", "0.3") );
        compassOffset = Double.parseDouble(prefs.getString("compassOffset", "0.0") );

        listType=Integer.parseInt(prefs.getString("satelliteList", "0") );

        //Saved Preferences
        final SharedPreferences prefs_1 = getSharedPreferences("settings",Context.MODE_PRIVATE);
        // Defaults cover the first run, before any selection has been saved.
        satelliteName = prefs_1.getString("satellite","Astra 1H/1KR/1L/1M/2C - 19.2°E");
        satellite2Name = prefs_1.getString("satellite2","");
        // Stored as a float, so the position keeps float precision after a restart.
        satellitePosition = prefs_1.getFloat("satellite_position",19.2f);
        lowPassFactor = (float) Double.parseDouble(prefs.getString("lowPassFilter", "0.3") );
        useGps  = prefs_1.getBoolean("useGPS", true);
        // The current field value is the default, so without a saved entry the position stays
        // where it is, 0,0 on first start.
        geoLatitude= prefs_1.getFloat("geoLatitude",(float)geoLatitude);
        geoLongitude = prefs_1.getFloat("geoLongitude",(float)geoLongitude);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Routes each event by sensor type; only magnetometer events lead to a heading update.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Filter sensor data before processing
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            filterGravity(event);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            filterGeomagnetic(event);
        }

        if (debugVector){

        }


    }
    @Override
    protected void onStart() {
        super.onStart();


        // apiClient must already exist from buildApiClient in onCreate; a successful connect leads
        // to onConnected.
        indexClient.connect();
        apiClient.connect();
        // start the view action of the main page
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.cytelin.satfinderpro/http/host/path"));
        AppIndex.AppIndexApi.start(indexClient, viewAction);
    }
    @Override
    protected void onStop() {
        // Disconnecting drops the location listener along with the connection.
        apiClient.disconnect();
        super.onStop();

        // end the view action of the main page
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.cytelin.satfinderpro/http/host/path"));
        AppIndex.AppIndexApi.end(indexClient, viewAction);
        indexClient.disconnect();
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
    }

    /**
     * Chooses the AR activity by API level (Lollipop or later versus older) and passes the current
     * target bearing, elevation, name, satellite position and declination; without a camera it
     * only shows a toast.
     */
    void openArView(){
        if (hasCamera(this)){
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent = new Intent(this, ARview.class);
            } else {
                intent = new Intent(this, ARviewOLD.class);
            }
            Bundle bundle = new Bundle();
            bundle.putDouble("azymutOK", bearingToSatellite);
            bundle.putDouble("elewacjaOK",elevationToSatellite);
            bundle.putString("SatName",satelliteName);
            bundle.putDouble("satellitePosition",satellitePosition);
            bundle.putDouble("declination",magneticDeclination);

            intent.putExtras(bundle);
            startActivity(intent);
        }
        else{
            Context context = this;
            CharSequence text = getResources().getString(R.string.noCamera);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    /**
     * Either location permission is enough; without both, no updates are requested and the screen
     * waits for a geocoded position.
     */
    protected void startLocationUpdates() {
        // check permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,locationRequest,this);
        }
    /**
     * Called from onPause only while apiClient is connected.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,this);

    }




}
