/*
 * Prints what the main screen shows after one location, for running by hand, and asserts nothing.
 * The launcher activity is resolved from the manifest and set up, then TestApp.fix feeds the
 * location and waits for the address lookup. Only the lines that are shown are printed.
 */
package com.cytelin.satfinderpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a phone would: the launcher activity is found through the
 * manifest and started with location permission, the location given on the command line is fed
 * through LocationManager, and what the main screen shows is printed. Not a test (surefire runs
 * only *Test classes by default); run it with
 * mvn test -Dtest=StartApp -Dlocation=50.0,20.0
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The property is "latitude,longitude"; a value without a comma makes latLon[1] throw at
        // the TestApp.fix call.
        String[] latLon = System.getProperty("location", "50.0,20.0").split(",");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Gives null when the manifest names no launcher activity, and the next line then throws
        // NullPointerException.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // An accuracy of 5 m; this returns only once the city line holds its final text.
        TestApp.fix(activity, Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()), 5);

        System.out.println("Started " + launcher.activityInfo.name);
        String[] labels = {"Position", "City", "Address", "Satellite", "Package", "Azimuth", "Elevation", "LNB tilt"};
        int[] ids = {R.id.txtPosition, R.id.txtCity, R.id.txtAddress, R.id.txtSelectedSatellite,
                R.id.txtSelectedSatellite2, R.id.Azymut, R.id.Elewacja, R.id.Tilt};
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) activity.findViewById(ids[i]);
            // Lines that are hidden, such as the package line when no package is chosen, are
            // skipped.
            if (view.isShown()) {
                System.out.println(labels[i] + ": " + view.getText());
            }
        }
    }
}
