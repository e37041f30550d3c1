/*
 * Robolectric tests of the camera view opened from the main screen's menu. Each test starts the
 * main screen with sensors and a fix at 50° N, 20° E. It then drives the camera permission flow,
 * builds ARview or ARviewOLD from the intent that flow starts, and reads the azimuth, the
 * elevation and the crosshair drawn for simulated phone poses. A separate test lays out
 * CameraPreview at fixed sizes to check which preview size it picks, how it letterboxes the
 * surface and what size it gives the camera once a surface exists.
 */
package com.cytelin.satfinderpro;

import static com.cytelin.satfinderpro.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Places.class)
public class CameraViewTest {
    SatFinderProActivity main;

    @Before
    public void startMain() {
        TestApp.addSensors();
        main = TestApp.startMain(50.0, 20.0).get();
    }

    /** The next activity the main screen started, past the permission dialogs. */
    String opened() {
        Intent intent;
        // Asking for a permission also queues an intent with no component, so those are passed
        // over; null means nothing else was started.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static void hasCamera(boolean camera) {
        // Whether the shadow package manager reports a camera decides if the menu item opens the
        // camera view or shows the noCamera toast.
        shadowOf(TestApp.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
    }

    @Test
    public void arOpensAfterCameraPermissionAndPointsAtTheTarget() throws Exception {
        hasCamera(true);
        shadowOf(main).clickMenuItem(R.id.show_ar);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Nothing opens while the permission request is still unanswered.
        assertNull(opened());
        // Answering the request as granted is what starts the camera view.
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ARview.class.getName(), intent.getComponent().getClassName());

        // The camera view is locked to landscape, and the screen turns so.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                main.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation);
        // Switching the resource qualifiers to landscape matches the locked orientation before the
        // activity is built.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<ARview> controller = Robolectric.buildActivity(ARview.class, intent).setup();
        ARview view = controller.get();
        // The camera view repeats the main screen's target: the satellite at 19.2° E, seen from
        // 50° N, 20° E, at 181.0° azimuth and 32.7° elevation.
        assertEquals("Astra 1H/1KR/1L/1M/2C - 19.2°E", text(view, R.id.satelliteName));
        assertEquals(view.getString(R.string.azimuth) + ": 181.0°", text(view, R.id.azimuth_text));
        assertEquals(view.getString(R.string.elevation) + ": 32.7°", text(view, R.id.elevation_text));

        ArFragment fragment = (ArFragment) view.getFragmentManager().findFragmentById(R.id.container);
        Camera camera = fragment.camera;
        assertTrue(fragment.preview.supportedSizes.size() > 0);
        assertTrue(fragment.preview.supportedSizes.contains(fragment.preview.previewSize));

        TextView azimuth = (TextView) view.findViewById(R.id.azimuth);
        TextView elevation = (TextView) view.findViewById(R.id.elevation);
        // Aimed within 0.02° of the target, the readings round to it, both turn green and the
        // lines cross at the centre.
        aimCamera(181.02 - main.magneticDeclination, 32.7);
        assertEquals("181°", azimuth.getText().toString());
        assertEquals("32.7°", elevation.getText().toString());
        assertEquals(Color.GREEN, azimuth.getCurrentTextColor());
        assertEquals(Color.GREEN, elevation.getCurrentTextColor());
        assertArrayEquals(new int[]{0, 0, Color.GREEN}, crosshair(view));

        // Here the camera points 20° right of and 10° below the target. The lines sit 40 px left
        // of and 20 px above the centre, 2 px per degree in this layout, and the circle turns red.
        aimCamera(201.02 - main.magneticDeclination, 22.7);
        assertEquals("201°", azimuth.getText().toString());
        assertEquals("22.7°", elevation.getText().toString());
        assertEquals(Color.WHITE, azimuth.getCurrentTextColor());
        assertEquals(Color.WHITE, elevation.getCurrentTextColor());
        assertArrayEquals(new int[]{-40, -20, Color.RED}, crosshair(view));

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        ARviewOLD old = Robolectric.buildActivity(ARviewOLD.class, intent).setup().get();
        assertEquals(view.getString(R.string.azimuth) + ": 181.0°", text(old, R.id.azimuth_text));

        // At Cape Town the satellite is at 1.4°: turning between 1° right of it and 3° left of it
        // crosses north, and stays on target.
        TestApp.fix(main, -33.9, 18.4, 5);
        // Granting in advance skips the request, so the menu starts the camera view at once.
        TestApp.grant(Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.show_ar);
        view = Robolectric.buildActivity(ARview.class, shadowOf(main).getNextStartedActivity()).setup().get();
        azimuth = (TextView) view.findViewById(R.id.azimuth);
        aimCamera(2.4 - main.magneticDeclination, 52.0);
        List<String> shown = TestApp.shown(azimuth);
        for (double trueAzimuth : new double[]{358.4, 2.4, 358.4}) {
            aimCamera(trueAzimuth - main.magneticDeclination, 52.0);
        }
        assertTrue(shown.toString(), Arrays.asList("2°", "1°", "0°", "359°", "358°").containsAll(shown));
        assertEquals("358°", azimuth.getText().toString());
        assertEquals(Color.GREEN, azimuth.getCurrentTextColor());
        // At 358.4° the camera is 3° left of the satellite at 1.4°, so the vertical line sits
        // about 3 × 2 = 6 px right of the centre.
        assertEquals(6, crosshair(view)[0], 1);
    }

    /**
     * Points the camera to a magnetic azimuth and an elevation, the phone held in landscape with its
     * top to the left, so that the camera looks out 90° right of the phone's y axis.
     */
    static void aimCamera(double magneticAzimuth, double elevation) {
        // For example, aimCamera(181.02 − d, 32.7), with d the magnetic declination, passes 91.02
        // − d and −122.7.
        TestApp.point(magneticAzimuth - 90, -90 - elevation);
    }

    /**
     * Draws the camera view's crosshair: where its lines cross, right of and below the centre, and
     * the colour of its circle.
     */
    static int[] crosshair(ARview view) {
        ViewGroup content = (ViewGroup) view.findViewById(android.R.id.content);
        // The crosshair is taken as the last child of the content view, so it must stay above
        // anything else added there.
        View crosshair = content.getChildAt(content.getChildCount() - 1);
        int[] drawn = new int[3];
        // This Canvas keeps no pixels. It only records into drawn the offsets of the vertical and
        // horizontal lines from the view's centre and the circle's paint colour.
        crosshair.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // A line with equal x ends is the vertical one and gives the horizontal offset;
                // the other line gives the vertical offset.
                if (startX == stopX) drawn[0] = (int) startX - crosshair.getWidth() / 2;
                else drawn[1] = (int) startY - crosshair.getHeight() / 2;
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn[2] = paint.getColor();
            }
        });
        return drawn;
    }

    @Test
    public void arWaitsForPermissionAndNeedsACamera() {
        hasCamera(true);
        shadowOf(main).clickMenuItem(R.id.show_ar);
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(opened());
        // Once refused, a tap asks again.
        Object refused = shadowOf(main).getLastRequestedPermission();
        // With the rationale flag set, the next tap must still make a new request object rather
        // than leave the refused one last.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(main).clickMenuItem(R.id.show_ar);
        assertNotSame(refused, shadowOf(main).getLastRequestedPermission());

        TestApp.grant(Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.show_ar);
        assertEquals(ARview.class.getName(), opened());

        // Even with the permission granted, a device without a camera opens nothing and shows the
        // noCamera toast.
        hasCamera(false);
        shadowOf(main).clickMenuItem(R.id.show_ar);
        assertNull(opened());
        assertEquals(main.getString(R.string.noCamera), ShadowToast.getTextOfLatestToast());
    }

    static View layOut(CameraPreview preview, int width, int height) {
        // Exact measure specs force the given size, and layout places the surface, which is the
        // preview's first child, for the assertions.
        preview.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, width, height);
        return preview.getChildAt(0);
    }

    @Test
    public void previewSizeChoiceAndLetterbox() {
        Camera camera = Camera.open();
        CameraPreview preview = new CameraPreview(main);
        View surface = layOut(preview, 1080, 1920);
        // With no supported sizes yet, no preview size is chosen and the surface fills the full
        // 1920 height.
        assertNull(preview.previewSize);
        assertEquals(1920, surface.getHeight());

        preview.supportedSizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1280, 720),
                camera.new Size(1920, 1080), camera.new Size(1440, 1080));
        layOut(preview, 1920, 1080);
        // A size with the view's own 16:9 shape is chosen exactly.
        assertEquals(camera.new Size(1920, 1080), preview.previewSize);

        // No size has a portrait shape: the nearest height wins, and the first of equals.
        surface = layOut(preview, 1080, 1920);
        assertEquals(camera.new Size(1920, 1080), preview.previewSize);
        assertEquals(0, surface.getLeft());
        assertEquals(1080, surface.getWidth());
        // The 16:9 frame fits the 1080 width: 1080 × 1080 / 1920 = 607.5, cut to 607 rows, centred
        // with (1920 − 607) / 2 = 656 above it.
        assertEquals(656, surface.getTop());
        assertEquals(607, surface.getHeight());

        preview.supportedSizes = Arrays.asList(camera.new Size(640, 480));
        surface = layOut(preview, 1000, 400);
        // 640 × 480 fills the 400 height at 400 × 640 / 480 ≈ 533 wide, leaving (1000 − 533) / 2 ≈
        // 233 on the left.
        assertEquals(233, surface.getLeft());
        assertEquals(400, surface.getHeight());

        // The camera previews at the size the view letterboxes to, once the surface is there.
        Camera.Parameters parameters = camera.getParameters();
        // This puts the size the view will pick among those the camera's parameters list.
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        camera.setParameters(parameters);
        preview.setCamera(camera);
        layOut(preview, 1920, 1080);
        // A dynamic proxy serves as the SurfaceHolder: getSurface returns a Surface over a new
        // SurfaceTexture, and every other method returns null.
        preview.surfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (holder, method, args) ->
                        method.getName().equals("getSurface") ? new Surface(new SurfaceTexture(0)) : null);
        preview.surfaceChanged(preview.surfaceHolder, 0, 1920, 1080);
        assertEquals(camera.new Size(1920, 1080), camera.getParameters().getPreviewSize());
    }
}
