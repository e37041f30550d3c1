/*
 * Shows a full-screen camera preview as a fragment, giving the preview a camera on every resume
 * and taking it back on pause.
 */
package com.cytelin.satfinderpro;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts the CameraPreview. The camera is opened when the fragment resumes and released when it
 * pauses, since the preview leaves both to its caller.
 */
public class ArFragment extends Fragment {
    CameraPreview preview;
    Camera camera;

    public static ArFragment newInstance() {
        return new ArFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preview = new CameraPreview(getActivity());
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        camera = Camera.open();
        preview.setCamera(camera);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Camera.open() returns null on a device with no back-facing camera, hence the check. The
        // preview is unhooked before the release, and the field is cleared so that a second pause
        // does nothing.
        if (camera != null) {
            preview.setCamera(null);
            camera.release();
            camera = null;
        }
    }
}
