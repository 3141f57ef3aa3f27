package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of an open camera. The activity opens, sets up and releases the camera; this
 * view only points the preview at its surface once the surface exists.
 */
public class ShowCamera extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "ShowCamera";
    private Camera myCamera;

    public ShowCamera(Context context, Camera camera) {
        super(context);
        myCamera = camera;
        getHolder().addCallback(this);
    }

    /**
     * Detaches the view from the camera. It does not stop or release the camera.
     */
    public void detachCamera() {
        getHolder().removeCallback(this);
        myCamera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (myCamera == null) {
            return;
        }
        try {
            myCamera.setPreviewDisplay(holder);
            myCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Unable to show the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
