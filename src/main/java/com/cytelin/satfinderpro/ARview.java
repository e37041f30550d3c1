/*
 * Guides the user in pointing the device at a satellite. onCreate reads the target azimuth,
 * elevation, name and magnetic declination from the intent extras, reads the filter factor and
 * compass offset from preferences, and lays a CrosshairView over the layout. While the activity is
 * resumed, accelerometer and magnetometer readings are low-pass filtered into gravity and
 * geomagnetic. Each magnetometer reading, once gravity exists, runs updateOrientation, which
 * computes a smoothed heading and an elevation, writes them to the text views (green near the
 * target) and stores them. CrosshairView.onDraw reads these stored values after each sensor event
 * invalidates it.
 */
package com.cytelin.satfinderpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class ARview extends Activity implements SensorEventListener {
	/**
	 * These hold the last heading and elevation in degrees; updateOrientation writes them and
	 * CrosshairView.onDraw reads them.
	 */
	double currentElevation;
	double currentAzimuth;
	double elevation;
	public TextView azimuthView;
	TextView azimuthLabel;
	TextView elevationView, elevationLabel;
	TextView satelliteNameView;
	private CrosshairView crosshair;

	/**
	 * The target direction in degrees comes from the intent extras; both the text colours and the
	 * crosshair compare against it.
	 */
	double targetAzimuth, targetElevation;
	String satName = "";
	double satellitePosition = 0;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	/**
	 * These are the filtered sensor vectors. Each stays null until its sensor's first reading, and
	 * updateOrientation needs both.
	 */
	float[] gravity;
	float[] geomagnetic;
	/**
	 * getRotationMatrix accepts sixteen entries as a 4x4 matrix. getOrientation writes only the
	 * first three of the four angle slots.
	 */
	private float[] rotationMatrix = new float[16];
	private float[] orientationAngles = new float[4];
	/**
	 * The heading is kept in the range 0 to 360 after each smoothing step.
	 */
	float smoothedAzimuth = 0;
	float roll = 0;
	double declination; // magnetic declination between true north and magnetic north

	private boolean active = false;
	/**
	 * This is the weight of each new reading in the low-pass filters. onCreate replaces it with
	 * the stored preference, whose default is 0.3; a value of 1 keeps only the newest reading.
	 */
	float lowPassFactor = 0.1f;
	double unusedValue = 0;

	/**
	 * These degrees, taken from the compassOffset preference, are added to every heading.
	 */
	double compassOffset = 0;


	private void updateOrientation() {
		// This returns false when no matrix can be formed from the two vectors, and then nothing
		// on screen changes.
		if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity,
				geomagnetic)) {
			// rotationMatrix = Rz * Ry * Rx (rotations around the Z, Y and X axis)
			SensorManager.getOrientation(rotationMatrix, orientationAngles);

			// The azimuth arrives in radians from -pi to pi, so it is -180 to 180 degrees here,
			// before the shift below.
			float azimuth = orientationAngles[0] * 57.29578f; // radians to degrees
			float pitch = orientationAngles[1];
			// Roll is converted to degrees; it is stored in the field and drives the elevation.
			float roll = orientationAngles[2] * 57.29578f;

			WindowManager w = (WindowManager) this
					.getSystemService(Context.WINDOW_SERVICE);

			// Build.VERSION.SDK is a string, so it is parsed before being compared with the
			// version code.
			int sdk = Integer.parseInt(Build.VERSION.SDK);
			Display d = w.getDefaultDisplay();
			int rotation;
			if (sdk < Build.VERSION_CODES.FROYO)
				rotation = d.getOrientation(); // getRotation() is only from API
												// level 8
			else
				rotation = d.getRotation();
			double displayOffset = 0; // rotation of the display in degrees
			// Converts the display rotation constant to degrees that are added to the heading; any
			// other value leaves 0.
			switch (rotation) {
			case Surface.ROTATION_0:
				displayOffset = 0;
				break;
			case Surface.ROTATION_90:
				displayOffset = 90;
				break;
			case Surface.ROTATION_180:
				displayOffset = 180;
				break;
			case Surface.ROTATION_270:
				displayOffset = 270;
				break;
			}
			// Adding 360 keeps the sum positive for azimuths down to -180 when the other terms are
			// not negative. For example, azimuth -30, display 90, declination 3 and offset 0 give
			// 423 % 360 = 63.
			double heading = (azimuth + 360 + displayOffset + declination + compassOffset) % 360;

			// Averages the new heading with the previous one along the shorter arc, keeping
			// 0..360: previous 100 and new 110 give 105, previous 359 and new 1 give 0.
			if (heading - smoothedAzimuth > 180) heading -= 360;
			if (smoothedAzimuth - heading > 180) heading += 360;
			smoothedAzimuth = (float) ((smoothedAzimuth + heading) / 2 + 360) % 360; // mean
																		// of
																		// 2
			this.roll = roll;
			// tilt angles of the gravity vector (results are not used)
			double pitchAngle = Math.toDegrees(Math.atan2(gravity[0],
					Math.sqrt(gravity[1] * gravity[1] + gravity[2]
							* gravity[2])));
			double rollAngle = Math.toDegrees(Math.atan2(gravity[1],
					Math.sqrt(gravity[0] * gravity[0] + gravity[2] * gravity[2])));
			double yaw = Math.toDegrees(Math.atan2(gravity[2],
					Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1])));
			// Berechnung der Neigung
			elevation = (-roll - 90) % (180);

			double[] a = new double[3];
			a[0] = gravity[0];
			a[1] = gravity[1];
			a[2] = gravity[2];
			double h = Math.toDegrees(Math.atan2(a[1],
					Math.sqrt(a[0] * a[0] + a[2] * a[2])));
			// Normalisierung
			double norm = Math
					.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
			a[0] = a[0] / norm;
			a[1] = a[1] / norm;
			a[2] = a[2] / norm;
			double NeigungEbene = Math.round(Math.toDegrees(Math.acos(a[2])));

			// Richtung ermitteln von 0 bis 360 Grad
			this.currentAzimuth = smoothedAzimuth;
			// Elevation is (-roll - 90) % 180, so roll -135 gives 45 and roll -90 gives 0. These
			// fields are what the crosshair draws from.
			this.currentElevation = elevation;

			// The heading is shown truncated to whole degrees, and the elevation with one decimal.
			azimuthView.setText(((int) smoothedAzimuth) + "\u00b0");
			elevationView.setText(String.format("%.1f\u00b0", elevation));

			// Elevation counts as on target within 2 degrees, the same tolerance the crosshair
			// circle uses.
			if (Math.abs(currentElevation - targetElevation) < 2) {
				elevationView.setTextColor(Color.GREEN);
			} else {
				elevationView.setTextColor(Color.WHITE);
			}
			// angular distance, taking the wrap at 0/360 degrees into account
			double azimuthDelta = Math.abs(smoothedAzimuth - targetAzimuth);
			// For example, heading 358 and target 2 differ by 356, which becomes 4 and turns the
			// text green under the 5 degree tolerance.
			if (azimuthDelta > 180) azimuthDelta = 360 - azimuthDelta;
			if (azimuthDelta < 5) {
				azimuthView.setTextColor(Color.GREEN);
			} else {
				azimuthView.setTextColor(Color.WHITE);
			}

		}
	}

	/**
	 * An overlay that draws a vertical line for the target azimuth, a horizontal line for the
	 * target elevation and a circle at the centre. It holds no orientation state of its own and
	 * reads the activity's fields on each draw.
	 */
	private class CrosshairView extends View {
		/**
		 * The last drawn line positions in pixels, recomputed on every draw.
		 */
		int screenY = 0;
		int screenX = 0;

		public CrosshairView(Context ctx) {
			super(ctx);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			double azimuth = currentAzimuth;
			double elevation = currentElevation;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.RED);

			// Uses 2 pixels per degree, centred on the view. For width 1080, azimuth 100 and
			// target 110, the vertical line is at 560; the difference takes the shorter arc, so
			// azimuth 358 and target 1 put it 6 pixels right of centre.
			double azimuthDiff = (targetAzimuth - azimuth + 540) % 360 - 180;
			screenX = (int) (getWidth() / 2 + azimuthDiff * 2.0);
			// This uses the same 2 pixels per degree. Height 1920, target 30 and current elevation
			// 20 give 960 - 60 + 40 = 940, so the line sits above centre while the device points
			// below the target.
			screenY = (int) (getHeight() / 2 - targetElevation * 2.0 + elevation * 2.0);
			canvas.drawLine(screenX, 0, screenX, getHeight(), paint);
			canvas.drawLine(0, screenY, getWidth(), screenY, paint);
			// The circle turns green only when both differences are inside the text tolerances: 5
			// degrees in azimuth and 2 in elevation.
			if (Math.abs(azimuthDiff) < 5
					&& Math.abs(elevation - targetElevation) < 2) {
				paint.setColor(Color.GREEN);
			} else {
				paint.setColor(Color.RED);
			}
			// The radius uses integer division, so a height of 1920 gives 96 pixels.
			canvas.drawCircle(getWidth() / 2, getHeight() / 2,
					getHeight() / 20, paint);

		}

	}

	/**
	 * This is exponential smoothing that starts from zero, so the vector approaches the real one
	 * over several readings. With factor 0.3 and a constant reading of 9.8, the first value is
	 * 2.94 and the second about 5.0.
	 */
	private void filterGravity(SensorEvent event) {
		if (gravity == null) {
			gravity = new float[3];
		}
		float alpha = lowPassFactor;
		// moving average filter
		for (int i = 0; i < 3; i++) {
			gravity[i] += alpha * (event.values[i] - gravity[i]);
		}
	}

	private void filterGeomagnetic(SensorEvent event) {
		if (geomagnetic == null) {
			geomagnetic = new float[3];
		}
		float alpha = lowPassFactor;
		// moving average filter
		for (int i = 0; i < 3; i++) {
			geomagnetic[i] += alpha * (event.values[i] - geomagnetic[i]);
		}
		// Orientation is recomputed only on magnetometer readings, and only after at least one
		// accelerometer reading has filled gravity.
		if (gravity != null)
			updateOrientation();
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera);
		azimuthView = (TextView) findViewById(R.id.azimuth);
		elevationView = (TextView) findViewById(R.id.elevation);
		azimuthLabel = (TextView) findViewById(R.id.azimuth_text);
		elevationLabel = (TextView) findViewById(R.id.elevation_text);

		Bundle extras = getIntent().getExtras();
		// These keys must match the ones the sender uses, because a missing double reads as 0.
		targetAzimuth = extras.getDouble("azymutOK");
		targetElevation = extras.getDouble("elewacjaOK");
		satellitePosition = extras.getDouble("satellitePosition");
		satName = extras.getString("SatName");
		declination = extras.getDouble("declination");
		satelliteNameView = (TextView) findViewById(R.id.satelliteName);
		satelliteNameView.setText(satName);
		Resources resources = getResources();
		azimuthLabel.setText(resources.getString(R.string.azimuth) + ": "
				+ String.format("%.1f\u00b0", targetAzimuth));
		elevationLabel.setText(resources.getString(R.string.elevation) + ": "
				+ String.format("%.1f\u00b0", targetElevation));

		Log.d("data", "" + targetAzimuth + " | " + targetElevation + " | "
				+ satellitePosition + " | " + satName);
		SharedPreferences mSettings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Preferences hold these numbers as strings, and a stored value that is not a number makes
		// parseDouble throw.
		lowPassFactor = (float) Double.parseDouble(mSettings.getString(
				"lowPassFilter", "0.3"));
		compassOffset = Double.parseDouble(mSettings.getString(
				"compassOffset", "0.0"));

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// This runs only on first creation. After recreation the fragment manager restores the
		// fragment itself, so it is not added a second time.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.container, ArFragment.newInstance())
					.commit();
		}

		// Create crosshair programmatically.
		crosshair = new CrosshairView(this);
		// The crosshair is added on top of the views of the layout set above.
		addContentView(crosshair, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listening stops while the activity is paused, which also stops updates to the text and
		// the crosshair.
		sensorManager.unregisterListener(this, accelerometer);
		sensorManager.unregisterListener(this, magnetometer);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Start listening for sensors.
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer,
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {


		// Each event is routed to its filter by sensor type.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			filterGravity(event);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			filterGeomagnetic(event);
		}

		// The crosshair is redrawn after every event, accelerometer events included, so it follows
		// the latest stored heading and elevation.
		if (crosshair != null) {
			crosshair.invalidate();
		}
		if (active) {
		}
	}

}
