/*
 * Shows a live camera preview inside a view group whose only child is a SurfaceView. setCamera
 * stores the camera, reads its supported preview sizes and asks for a layout. onMeasure then picks
 * the supported size closest to the view's shape, and onLayout centres the child at that size's
 * aspect ratio. surfaceChanged stops the preview, applies that size and continuous-picture focus
 * when the camera offers it, then starts the preview again. All callbacks share the camera, holder
 * and chosen-size fields; surfaceCreated and surfaceDestroyed do nothing while no camera is set.
 */
package com.cytelin.satfinderpro;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    /**
     * Chosen in onMeasure from supportedSizes and null until a camera is set; while null, onLayout
     * fills the whole view and surfaceChanged leaves the camera's preview size as it is.
     */
    Camera.Size previewSize;
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    Camera camera;
    List<Camera.Size> supportedSizes;

    CameraPreview(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older Camera previews require the push-buffers surface type. Newer platforms set it on
        // their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    // Prefers a size within 0.1 of the target aspect ratio with the closest height,
    // otherwise falls back to the closest height alone.
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> list, int width, int height) {
        double ratio;
        // A zero height with a nonzero width makes this ratio infinite, so no size passes the 0.1
        // test and the height-only loop below decides.
        double aspectRatio = ((double) width) / height;
        if (list == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : list) {
            double w = size.width;
            double h = size.height;
            ratio = w / h;
            // Example for a 1920×1080 view (ratio about 1.78): 640×480 (1.33) is rejected, while
            // 1280×720 and 1920×1080 both pass, and 1920×1080 wins with a height difference of 0.
            if (!(Math.abs(ratio - aspectRatio) > 0.1d) && Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }
        // Reached when no size lies within 0.1 of the target ratio; an empty list also ends here
        // and returns null.
        if (optimalSize == null) {
            double minDiff2 = Double.MAX_VALUE;
            for (Camera.Size size : list) {
                int heightDiff = Math.abs(size.height - height);
                if (heightDiff < minDiff2) {
                    optimalSize = size;
                    minDiff2 = heightDiff;
                }
            }
        }
        return optimalSize;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null) {
            this.supportedSizes = camera.getParameters().getSupportedPreviewSizes();
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Acts only when the bounds change. Example: for a 1080×1920 view and a 1920×1080 preview,
        // 1080·1080 is not greater than 1920·1920, so the lower branch gives 1080·1080/1920 = 607
        // and the child spans rows 656 to 1263.
        if (changed && getChildCount() > 0) {
            View child = getChildAt(0);
            int layoutWidth = r - l;
            int layoutHeight = b - t;
            Camera.Size size = this.previewSize;
            int previewWidth = size != null ? size.width : layoutWidth;
            int previewHeight = size != null ? size.height : layoutHeight;
            // The ratios are compared by cross-multiplying, which avoids division; the test is
            // true when the view is relatively wider than the preview, so the child's width is
            // narrowed.
            if (layoutWidth * previewHeight > previewWidth * layoutHeight) {
                int scaledChildWidth = (previewWidth * layoutHeight) / previewHeight;
                child.layout((layoutWidth - scaledChildWidth) / 2, 0, (layoutWidth + scaledChildWidth) / 2, layoutHeight);
                return;
            }
            int scaledChildHeight = (previewHeight * layoutWidth) / previewWidth;
            child.layout(0, (layoutHeight - scaledChildHeight) / 2, layoutWidth, (layoutHeight + scaledChildHeight) / 2);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = ViewGroup.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = ViewGroup.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The size is picked after the measured dimensions are fixed, so it follows the final size
        // rather than the raw specs.
        if (this.supportedSizes != null) {
            this.previewSize = getOptimalPreviewSize(this.supportedSizes, width, height);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing can be configured until the surface exists.
        if (this.surfaceHolder.getSurface() == null) {
            return;
        }
        // The preview is stopped before its display and parameters are changed below; any
        // exception here is ignored.
        try {
            this.camera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            this.camera.setPreviewDisplay(this.surfaceHolder);
            Camera.Parameters parameters = this.camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // The size chosen in onMeasure is the one onLayout letterboxes to.
            if (this.previewSize != null) {
                parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
            }
            // A failure anywhere before startPreview is swallowed and leaves the preview stopped.
            this.camera.setParameters(parameters);
            this.camera.startPreview();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only attaches the holder; the preview itself is started in surfaceChanged, which the
     * platform calls after creation.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (this.camera != null) {
                this.camera.setPreviewDisplay(holder);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Stops the preview only; the camera stays referenced by the field.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }
}
