/*
 * Shows a floating camera preview over other apps. onCreate registers a receiver for the
 * recorder's status results, and status 2 stops the service. onStartCommand builds the overlay
 * only once, opens the front camera and adds the window, and the TextureView listener starts the
 * preview when its surface is ready. The overlay can be dragged by touch or closed with its
 * button, and onDestroy releases the camera, removes the window if it is attached, and unregisters
 * the receiver.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.video.R;

/**
 * Started service that shows the front camera's preview as a draggable overlay window with a close
 * button. Like the logo and watermark overlays it stops when the recorder broadcasts status 2.
 */
public class ShowCameraService extends Service implements TextureView.SurfaceTextureListener {

    private static final String TAG = ShowCameraService.class.getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ViewGroup overlayView;
    private Camera camera;

    private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of 1 applies when the extra is missing, so only an explicit status 2
            // stops the service.
            if (intent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", 1) == 2) {
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(recordingReceiver,
                new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while the overlay exists does nothing, so windows never stack and the
        // camera is never opened twice.
        if (overlayView != null) {
            return START_NOT_STICKY;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with no parent, because the window manager, not a view hierarchy, holds this
        // view.
        overlayView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.camera_overlay, null, false);
        ((TextureView) overlayView.findViewById(R.id.cameraView)).setSurfaceTextureListener(this);
        overlayView.findViewById(R.id.closeView).setOnClickListener(v -> stopSelf());
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            // The last raw touch point in screen coordinates. Each move shifts the window by the
            // difference, so a drag of 30 px to the right moves layoutParams.x from 100 to 130.
            float lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    layoutParams.x += (int) (event.getRawX() - lastX);
                    layoutParams.y += (int) (event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    windowManager.updateViewLayout(overlayView, layoutParams);
                }
                // Every event is consumed, so the drag keeps receiving the move events that follow
                // ACTION_DOWN.
                return true;
            }
        });
        // TYPE_PHONE is not allowed for overlays from Android O on, where TYPE_APPLICATION_OVERLAY
        // takes its place.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The window is not focusable, so keys and input stay with the app underneath, and
        // no-limits lets it be dragged partly off the screen.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y offsets from the screen's top-left corner, which the
        // drag arithmetic relies on.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        try {
            // The camera is opened before the window is added, so a failed open never shows an
            // empty overlay.
            camera = Camera.open(frontCameraId());
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            // No camera, or it is in use: there is nothing to show.
            Logger.logError(TAG, "" + e.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** The front camera, or camera 0 when the device has none facing the user. */
    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // The view is attached only after Camera.open succeeded, so camera is set whenever the
            // surface arrives. A failure here is logged, and the overlay stays without a picture.
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Exception e) {
            Logger.logError(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when opening failed, so only a camera that was actually opened is stopped and
        // released.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // A null parent means the window was never added, and removeView on an unattached view
        // would throw.
        if (overlayView != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
        // Registered in onCreate, so the receiver is always present to unregister here.
        unregisterReceiver(recordingReceiver);
    }
}
