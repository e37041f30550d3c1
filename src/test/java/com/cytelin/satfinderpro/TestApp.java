/*
 * Helpers that every test goes through, driving Robolectric's main looper by hand. fix moves the
 * looper clock, sends a location through LocationManager and polls with idleUntil until the main
 * screen's address lookup is done. point feeds accelerometer and magnetic field events, which need
 * addSensors first so that getDefaultSensor finds both sensors. Places answers every Geocoder from
 * one static list, which tests fill through place.
 */
package com.cytelin.satfinderpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** What the tests share: the phone's location, sensors and geocoder, and waiting for the app's threads. */
final class TestApp {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** The main screen, started with location permission, after a fix at the given place. */
    static ActivityController<SatFinderProActivity> startMain(double latitude, double longitude) {
        // Granted before setup so that the activity has location permission from the start.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SatFinderProActivity> controller = Robolectric.buildActivity(SatFinderProActivity.class).setup();
        fix(controller.get(), latitude, longitude, 5);
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A GPS fix through LocationManager, as the phone gives it, 10 s after the one before. The main
     * screen then looks up the address on its own thread, marking the lines with "*" meanwhile;
     * the city line is emptied first so that the wait ends with this fix's answer.
     */
    static void fix(Activity main, double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ((TextView) main.findViewById(R.id.txtCity)).setText("");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Both timestamps come from the clocks, so the location reads as current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Polls for at most 10 s of real time, through idleUntil.
        idleUntil(() -> !text(main, R.id.txtCity).isEmpty() && !text(main, R.id.txtCity).endsWith("*"));
    }

    /**
     * The budget is 10 s of real time. Each round idles the main looper, then checks the
     * condition, so the looper is always idled at least once. The 5 ms sleep leaves time to the
     * app's other threads. Running out of time or being interrupted throws AssertionError.
     */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The texts that the view shows from now on, one by one. */
    static List<String> shown(TextView view) {
        // The list grows as the view's text changes; afterTextChanged adds the whole text each
        // time, not just the change.
        List<String> shown = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Needed before point, which looks both sensors up with getDefaultSensor.
     */
    static void addSensors() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * Holds the phone with its y axis level and pointing to the given magnetic azimuth, rolled about
     * that axis by the given angle (0 is flat, screen up), long enough for the filters to settle.
     */
    static void point(double magneticAzimuth, double roll) {
        SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        double a = Math.toRadians(magneticAzimuth);
        double r = Math.toRadians(roll);
        // A field of strength 20 to the north and 40 downward. At azimuth 0 and roll 0, gravity is
        // (0, 0, 9.81) and the field (0, 20, -40), so y points north. At azimuth 90 the field is
        // (-20, 0, -40), with north along -x, so y points east.
        double north = 20, down = 40;
        float[] gravity = {(float) (-9.81 * Math.sin(r)), 0, (float) (9.81 * Math.cos(r))};
        float[] field = {(float) (-north * Math.sin(a) * Math.cos(r) + down * Math.sin(r)),
                (float) (north * Math.cos(a)), (float) (-north * Math.sin(a) * Math.sin(r) - down * Math.cos(r))};
        // 60 pairs of readings give the app's filters time to settle.
        for (int i = 0; i < 60; i++) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(field).build());
        }
        // Runs what the readings left queued on the main looper, so the screen shows the new
        // direction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Address place(String line0, String line1, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line0);
        // A null second line leaves the address with one line.
        if (line1 != null) address.setAddressLine(1, line1);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** The geocoder's answers, which Robolectric's own shadow gives only to the instance a test holds. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so every Geocoder the app makes sees the same answers.
         */
        static final List<Address> found = new ArrayList<>();
        /** Name searches fail as with no network. */
        static boolean offline;

        /** Finding no address gives null, as some phones' geocoders do. */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Gives a copy, so the caller can't change the shared list; maxResults is ignored.
            return found.isEmpty() ? null : new ArrayList<>(found);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            if (offline) throw new IOException("offline");
            // Gives every address whatever the name, also as a copy, and ignores maxResults.
            return new ArrayList<>(found);
        }
    }
}
