/*
 * Robolectric tests of the map screen and of the settings read by the main screen, the map and the
 * camera view. openMap goes through the main screen's menu, and googleMap waits for the map
 * callback. The GoogleMap used here exposes its markers, polylines, map type, my-location flag and
 * click listener as fields, which the tests read and call directly. Each test starts from the main
 * screen with a fix at 50° N, 20° E.
 */
package com.cytelin.satfinderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Places.class)
public class MapAndSettingsTest {
    SatFinderProActivity main;

    @Before
    public void startMain() {
        TestApp.addSensors();
        main = TestApp.startMain(50.0, 20.0).get();
    }

    mapNew openMap() {
        shadowOf(main).clickMenuItem(R.id.show_map);
        Intent intent = shadowOf(main).getNextStartedActivity();
        mapNew map = Robolectric.buildActivity(mapNew.class, intent).setup().get();
        TestApp.idleUntil(() -> true);
        return map;
    }

    static GoogleMap googleMap(mapNew map) {
        // A one-element array lets the callback hand the map out; the test then idles until it is
        // set.
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> ready[0] = m);
        TestApp.idleUntil(() -> ready[0] != null);
        return ready[0];
    }

    static Marker marker(GoogleMap googleMap, String title) {
        for (Marker marker : googleMap.markers) {
            if (title.equals(marker.getTitle())) return marker;
        }
        // A missing marker fails the test with its title instead of returning null.
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void mapShowsYouTheSatelliteAndTheLineTurnedToTheBearing() {
        mapNew map = openMap();
        GoogleMap googleMap = googleMap(map);
        assertEquals(2, googleMap.mapType);
        // Your marker sits at the fix, and the satellite marker sits on the equator at 19.2° E,
        // below its orbit slot.
        assertEquals(50.0, marker(googleMap, map.getString(R.string.yourPosition)).getPosition().latitude, 1e-9);
        LatLng satellite = marker(googleMap, map.getString(R.string.satellite)).getPosition();
        assertEquals(0.0, satellite.latitude, 0);
        assertEquals(19.2, satellite.longitude, 1e-5);
        assertEquals(1, googleMap.polylines.size());
        PolylineOptions line = googleMap.polylines.get(0);
        assertEquals(Color.RED, line.getColor());
        assertTrue(line.isGeodesic());
        assertEquals(2, line.getPoints().size());
        // The map is turned to the 181° bearing, and the red dial matches it.
        assertEquals(181.0, googleMap.getCameraPosition().bearing, 0.1);
        assertEquals(18, googleMap.getCameraPosition().zoom, 0);
        assertEquals(181.0, map.findViewById(R.id.compass2r).getRotation(), 0.1);

        // The my-location button goes below the top row.
        View button = map.findViewById(2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(map.findViewById(R.id.row0).getMeasuredHeight() + 20, params.topMargin);
        assertTrue(googleMap.myLocationEnabled);
    }

    @Test
    public void sensorsTurnTheDialAndTheCompassMarkerAcrossNorth() {
        mapNew map = openMap();
        GoogleMap googleMap = googleMap(map);
        TextView heading = (TextView) map.findViewById(R.id.kompas);
        // The third marker is the compass one; it stays hidden until a heading arrives.
        Marker compass = googleMap.markers.get(2);
        assertFalse(compass.isVisible());

        // Pointing 40° east of the bearing shows 221° in white text and turns both the marker and
        // the green dial to 221°.
        TestApp.point(map.bearingToSatellite - map.magneticDeclination + 40, 0);
        assertEquals("221°", heading.getText().toString());
        assertEquals(0xffffffff, heading.getCurrentTextColor());
        assertTrue(compass.isVisible());
        assertEquals(221.0, compass.getRotation(), 0.5);
        assertEquals(221.0, map.findViewById(R.id.compass2g).getRotation(), 0.5);

        // A bearing just west of north and a heading just east of it are 4° apart.
        googleMap.onMapClickListener.onMapClick(new LatLng(-30.0, 20.0));
        // The tap moves your position to 30° S, 20° E, where the bearing becomes 358.4°.
        assertEquals(358.4, map.bearingToSatellite, 0.05);
        TestApp.point(2 - map.magneticDeclination, 0);
        assertEquals("2°", heading.getText().toString());
        // Taken across north, 2 − 358.4 + 360 = 3.6°, so the expected colour differs from the
        // white shown 40° off.
        assertEquals(0xff7fff00, heading.getCurrentTextColor());
    }

    @Test
    public void aTapMovesYourPositionAndRedraws() {
        mapNew map = openMap();
        GoogleMap googleMap = googleMap(map);
        googleMap.onMapClickListener.onMapClick(new LatLng(-30.0, 18.4));
        // A tap gives a 50 ms vibration and moves your marker. It keeps three markers rather than
        // adding one, and recentres and turns the map to the new 1.6° bearing.
        assertEquals(50, shadowOf((Vibrator) map.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(-30.0, marker(googleMap, map.getString(R.string.yourPosition)).getPosition().latitude, 0);
        assertEquals(3, googleMap.markers.size());
        assertEquals(1.6, googleMap.getCameraPosition().bearing, 0.05);
        assertEquals(-30.0, googleMap.getCameraPosition().target.latitude, 0);
        assertEquals(1.6, map.findViewById(R.id.compass2r).getRotation(), 0.05);
    }

    @Test
    public void mapMenuOpensSettingsAndHelp() {
        mapNew map = openMap();
        // Both menu items also start their activities from the map.
        shadowOf(map).clickMenuItem(R.id.show_settings);
        assertEquals(mapSettings.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        shadowOf(map).clickMenuItem(R.id.show_help);
        assertEquals(about.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsAreReadByTheMainScreenTheMapAndTheCameraView() {
        shadowOf(main).clickMenuItem(R.id.show_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        mapSettings settings = Robolectric.buildActivity(mapSettings.class, intent).setup().get();
        ((EditTextPreference) settings.findPreference("lowPassFilter")).setText("1");
        ((EditTextPreference) settings.findPreference("compassOffset")).setText("10");
        ((ListPreference) settings.findPreference("satelliteList")).setValue("2");
        ((CheckBoxPreference) settings.findPreference("north_on_top")).setChecked(true);

        // A fresh main screen reads the low-pass factor and the compass offset when it starts.
        SatFinderProActivity resumed = Robolectric.buildActivity(SatFinderProActivity.class).setup().get();
        assertEquals(1.0f, resumed.lowPassFactor, 0);
        assertEquals(10.0, resumed.compassOffset, 0);
        // "From file" opens the satellite choice on its third tab.
        Intent choice = SatelliteChoiceTest.openChoice(resumed).intent;
        selectSat_new tabs = Robolectric.buildActivity(selectSat_new.class, choice).setup().get();
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(2, ((TabLayout) tabs.findViewById(R.id.tabs)).getSelectedTabPosition());

        mapNew map = openMap();
        // With north on top, the map keeps bearing 0 instead of turning to the satellite.
        assertEquals(0, googleMap(map).getCameraPosition().bearing, 0);
        assertEquals(10.0, map.compassOffset, 0);

        Intent camera = new Intent(main, ARview.class).putExtra("SatName", "");
        // Only create() runs, so the camera view has both settings after onCreate alone; an empty
        // SatName extra is enough to build it.
        ARview view = Robolectric.buildActivity(ARview.class, camera).create().get();
        assertEquals(1.0f, view.lowPassFactor, 0);
        assertEquals(10.0, view.compassOffset, 0);
    }
}
