/*
 * Robolectric tests of the main screen: its launcher entry, how a location fix fills the position,
 * address and pointing angles, how sensor poses turn the heading and needles, and the page-view
 * logging on start and stop. Most tests start through TestApp.startMain with a fix and keep the
 * controller to drive the lifecycle. Sensors are registered before each test, and the shared list
 * of geocoder results is emptied.
 */
package com.cytelin.satfinderpro;

import static com.cytelin.satfinderpro.TestApp.fix;
import static com.cytelin.satfinderpro.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Places.class)
public class MainScreenTest {
    ActivityController<SatFinderProActivity> controller;
    SatFinderProActivity activity;

    @Before
    public void start() {
        // Places.found is static, so addresses added in one test would otherwise reach the next
        // test's lookups.
        TestApp.Places.found.clear();
        TestApp.addSensors();
    }

    SatFinderProActivity startWithFix(double latitude, double longitude) {
        controller = TestApp.startMain(latitude, longitude);
        return activity = controller.get();
    }

    @Test
    public void theLauncherActivityStartsAndShowsTheDefaultSatellite() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestApp.app().getPackageName());
        ResolveInfo launcher = TestApp.app().getPackageManager().resolveActivity(launch, 0);
        assertEquals(SatFinderProActivity.class.getName(), launcher.activityInfo.name);
        startWithFix(50.0, 20.0);
        assertEquals("Astra 1H/1KR/1L/1M/2C - 19.2°E", text(activity, R.id.txtSelectedSatellite));
    }

    @Test
    public void fixShowsPositionAndPointingAndAnotherFixRefreshesThem() {
        startWithFix(50.0, 20.0);
        assertEquals("50.000000, 20.000000 [± 5.0 m]", text(activity, R.id.txtPosition));
        // 19.2° E lies 0.8° west of 20° E, so from 50° N the dish faces just west of south:
        // 181.0°, 32.7° up, with 0.7° tilt.
        assertEquals("181.0°", text(activity, R.id.Azymut));
        assertEquals("32.7°", text(activity, R.id.Elewacja));
        assertEquals("0.7°", text(activity, R.id.Tilt));
        // The second satellite line stays hidden, and both needles show, the red one turned to the
        // 181° bearing.
        assertEquals(View.GONE, activity.findViewById(R.id.txtSelectedSatellite2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compassGreen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compassRed).getVisibility());
        assertEquals(181.0, activity.findViewById(R.id.compassRed).getRotation(), 0.1);

        fix(activity, 52.2, 21.0, 12);
        assertEquals("52.200000, 21.000000 [± 12.0 m]", text(activity, R.id.txtPosition));
        // Further east, at 21° E, the satellite is 1.8° of longitude west and the bearing grows to
        // 182.3°.
        assertEquals("182.3°", text(activity, R.id.Azymut));
    }

    @Test
    public void withoutLocationPermissionThePositionSaysSoAndPermissionIsAsked() {
        // Built directly rather than through TestApp.startMain, the screen gets no fix: it shows
        // the noGPS text and asks for fine location.
        activity = Robolectric.buildActivity(SatFinderProActivity.class).setup().get();
        TestApp.idleUntil(() -> true);
        assertEquals(activity.getString(R.string.noGPS), text(activity, R.id.txtPosition));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void eachFixLooksUpTheAddress() {
        Address found = new Address(Locale.getDefault());
        found.setThoroughfare("Rynek Główny");
        found.setFeatureName("1");
        found.setPostalCode("31-042");
        found.setLocality("Kraków");
        TestApp.Places.found.add(found);
        startWithFix(50.06, 19.94);
        // The city line joins the postal code and the locality, and the address line joins the
        // thoroughfare and the feature name.
        assertEquals("31-042 Kraków", text(activity, R.id.txtCity));
        assertEquals("Rynek Główny 1", text(activity, R.id.txtAddress));

        TestApp.Places.found.clear();
        // With no match for the next fix, both lines fall back to "---", so every fix makes a
        // fresh lookup and a miss clears the old address.
        fix(activity, 50.0, 20.0, 5);
        assertEquals("---", text(activity, R.id.txtCity));
        assertEquals("---", text(activity, R.id.txtAddress));
    }

    @Test
    public void compassTurnsTheGreenNeedleAndTurnsGreenOnTheSatellitesBearing() {
        startWithFix(50.0, 20.0);
        TextView heading = (TextView) activity.findViewById(R.id.Kompas);

        // TestApp.point takes a magnetic heading; subtracting the declination makes the screen,
        // which shows true headings, read the satellite's 181°.
        TestApp.point(activity.bearingToSatellite - activity.magneticDeclination, 0);
        assertEquals("181°", heading.getText().toString());
        assertEquals(181.0, activity.findViewById(R.id.compassGreen).getRotation(), 0.5);
        assertEquals(Color.GREEN, heading.getCurrentTextColor());

        TestApp.point(activity.bearingToSatellite - activity.magneticDeclination - 90, 0);
        assertEquals("91°", heading.getText().toString());
        assertEquals(Color.WHITE, heading.getCurrentTextColor());

        // At Cape Town the satellite is at 1.4°, across north from a heading of 359.5°: held at true
        // north ±0.5°, the heading stays by north, and green.
        fix(activity, -33.9, 18.4, 5);
        TestApp.point(359.5 - activity.magneticDeclination, 0);
        List<String> shown = TestApp.shown(heading);
        // Each step crosses north; a heading smoothed the long way round would pass readings far
        // from 0°, which the check below rejects.
        for (double trueHeading : new double[]{0.5, 359.5, 0.5, 359.5}) {
            TestApp.point(trueHeading - activity.magneticDeclination, 0);
        }
        assertTrue(shown.toString(), Arrays.asList("359°", "0°", "1°").containsAll(shown));
        // The green needle stays near 359.5°, and the text stays green because 359.5° is only 1.9°
        // from 1.4° across north.
        assertEquals(359.5, activity.findViewById(R.id.compassGreen).getRotation(), 0.5);
        assertEquals(Color.GREEN, heading.getCurrentTextColor());
    }

    @Test
    public void startAndStopReportThePageView() {
        startWithFix(50.0, 20.0);
        // Stopping the activity must log the end of the same view action whose start was logged on
        // start.
        controller.stop();
        String log = ShadowLog.getLogsForTag("AppIndex").toString();
        assertTrue(log, log.contains("start http://schema.org/ViewAction Main Page"));
        assertTrue(log, log.contains("end http://schema.org/ViewAction Main Page"));
    }

    @Test
    public void pointingRulesAcrossHemispheresAndBelowTheHorizon() {
        startWithFix(-30.0, 20.0);
        // South of the equator the dish faces north: the satellite 0.8° west lies just west of north.
        assertEquals("358.4°", text(activity, R.id.Azymut));
        assertEquals("55.0°", text(activity, R.id.Elewacja));
        assertEquals("-1.4°", text(activity, R.id.Tilt));

        // Tilt and azimuth change side with the satellite. At 18.4° E the satellite lies 0.8°
        // east, giving 1.6° azimuth and +1.4° tilt instead of 358.4° and −1.4°.
        fix(activity, -30.0, 18.4, 5);
        assertEquals("1.6°", text(activity, R.id.Azymut));
        assertEquals("1.4°", text(activity, R.id.Tilt));

        fix(activity, 37.0, -120.0, 5);
        // At 120° W the satellite is 139.2° of longitude away and below the horizon, so the
        // elevation is negative.
        assertTrue(text(activity, R.id.Elewacja), text(activity, R.id.Elewacja).startsWith("-"));
    }
}
