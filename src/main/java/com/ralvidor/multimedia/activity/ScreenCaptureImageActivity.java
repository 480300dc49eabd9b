/*
 * Takes a single screenshot through a media projection. onCreate either asks for capture
 * permission or reuses a grant cached in App, and onProjectionGranted then builds a virtual
 * display, backed by an ImageReader, at the real screen size. The first frame the reader delivers
 * has its row padding cropped and is written as a PNG. The frame is shown in a preview for one
 * second and added to the media store, and then the activity finishes. Stopping the projection
 * triggers ProjectionCallback, which tears down the display, the reader and the orientation
 * listener on the shared handler. A rotation change rebuilds the reader and the display, and every
 * finish restarts BubbleMenuService.
 */
package com.ralvidor.multimedia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.model.ActivityResult;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.multimedia.service.BubbleMenuService;
import com.ralvidor.video.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenCaptureImageActivity extends Activity {

    private MediaProjectionManager projectionManager;
    /**
     * Static, so a projection obtained by one instance of this activity is visible to every
     * instance; it is assigned only in onProjectionGranted.
     */
    private static MediaProjection mediaProjection;
    private ImageReader imageReader;
    /**
     * Created in onCreate on the main thread, so the image listener, the projection teardown and
     * the stop request all run on the main looper in the order they are posted.
     */
    private Handler handler;
    private VirtualDisplay virtualDisplay;

    // 存儲器轉向，密度，寬與高。
    private DeviceOrientationListener orientationListener;
    /**
     * Default display whose real size and rotation set the reader size and drive the rebuild
     * check; it is assigned in onProjectionGranted before setupVirtualDisplay first reads it.
     */
    private Display display;
    /**
     * Starts at 0, so the first orientation event rebuilds the display only if the screen is not
     * at rotation 0 when capture begins.
     */
    private int lastRotation;
    /**
     * Set once the PNG is written, after which onImageAvailable ignores further frames, so at most
     * one screenshot is saved.
     */
    private boolean imageSaved = false;
    private int screenDensity;
    /**
     * Refreshed on each setupVirtualDisplay; onImageAvailable sizes its bitmaps from these values,
     * so they must match the reader that is current.
     */
    private int screenWidth;
    private int screenHeight;
    private ImageView previewImageView;
    private View frameContainer;



    /**
     * 用擷取螢幕許可的結果取得 mediaProjection, 並開始截取螢幕畫面.
     * @param resultCode 許可的結果碼
     * @param data 許可的結果資料
     */
    private void onProjectionGranted(int resultCode, Intent data) {
        // If this returns null, nothing is set up and the activity stays open without capturing.
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        if( mediaProjection != null) {
            display = getWindowManager().getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            // Only the density is taken from these metrics; width and height are read again in
            // setupVirtualDisplay, so a rebuild after rotation gets fresh values.
            screenDensity = metrics.densityDpi;
            // Newer platforms refuse a virtual display before the projection has a callback.
            mediaProjection.registerCallback(new ProjectionCallback(), handler);
            setupVirtualDisplay();   // createVirtualDisplay

            orientationListener = new DeviceOrientationListener(this);
            if( orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            // Caching the grant lets requestScreenCapture skip the permission dialog the next time
            // this activity is created.
            App.getInstance().saveProjectionResult(resultCode, data);
        }
    }

    /**
     * Builds a reader and a virtual display at the current real screen size; it runs on the first
     * grant and again after each rotation, once the old pair has been released.
     */
    private void setupVirtualDisplay() {

        Point realSize = new Point();
        display.getRealSize(realSize);
        screenWidth = realSize.x;
        screenHeight = realSize.y;
        // One buffered image is enough, since only the latest frame is acquired and it is closed
        // right after use.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight,
                                   PixelFormat.RGBA_8888,    //The format of the pixels in the image.
                                   1 /*maxImages*/);
        virtualDisplay = mediaProjection.createVirtualDisplay("screencap",
                screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, //flags
                imageReader.getSurface(), null /*Callback*/, handler);
        //設定 buffer 圖片有效時的監聽器
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), handler);
    }


    /**
     * requestScreenCapture 要求 "擷取螢幕圖檔許可", 呼叫 onProjectionGranted(), 取得 mediaProjection.
     * 用 createVirtualDisplay 建立 virtualDisplay, imageReader,
     * 也設定 callback 是 new ProjectionCallback.
     *
     */
    private void requestScreenCapture() {
        try {
            if( projectionManager == null) {
                return;
            }
            if( App.getInstance().getProjectionResult() != null) {
                ActivityResult activityResult = App.getInstance().getProjectionResult();
                onProjectionGranted(activityResult.resultCode, activityResult.intent);
                return;
            }

            // Request code 100 is the one onActivityResult checks; the user's answer arrives
            // there.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
        }
        catch (Exception e) {
            // Failures here are only reported with a toast; the activity is not finished at this
            // point.
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.capture_image_fail), Toast.LENGTH_SHORT).show();
        }
    }


    private void stopProjectionSafely() {
        // Posted rather than run directly, so the stop runs after the current handler task has
        // returned; stopping then fires ProjectionCallback.onStop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if( mediaProjection != null) {
                    mediaProjection.stop();
                }
            }
        });
    }


    /**
     * 從 requestScreenCapture(): 呼叫 startActivityForResult() 並返回接收結果.
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog or any other request code finishes the activity, which also restarts
        // BubbleMenuService.
        if( requestCode == 100
                && resultCode == RESULT_OK) {
            // Blocks the calling thread for half a second before the grant is used.
            try {  Thread.sleep(500);  }
            catch (InterruptedException e) { e.printStackTrace(); }
            onProjectionGranted(resultCode, data);
        }
        else {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_screen);

        frameContainer = this.findViewById(R.id.frame_container);
        previewImageView = this.findViewById(R.id.imageView);

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Bound to the main looper because onCreate runs on the main thread.
        handler = new Handler();
        requestScreenCapture();
    }


    /**
     *  MediaProjection Callback is an interface for apps to be notified when
     *  a MediaProjection is stopped.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            // Teardown is posted to the handler, so it runs after any task already queued there,
            // such as a pending image save.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if( virtualDisplay != null)
                        virtualDisplay.release();
                    if(imageReader != null) {
                        // The listener is cleared before close, so it is not called for a closed
                        // reader.
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                    }
                    if( orientationListener != null) {
                        orientationListener.disable();
                    }
                    // Unregistered last, so the projection does not keep this callback after
                    // teardown.
                    mediaProjection.unregisterCallback(ProjectionCallback.this);
                }
            });
        }
    }


    private class DeviceOrientationListener extends OrientationEventListener {

        public DeviceOrientationListener(Context context) {
            super(context);
        }


        /**
         * Recreates the virtual display when the display rotation changes.
         * @param orientation the orientation reported by the sensor.
         */
        @Override
        public void onOrientationChanged(int orientation) {

            // The listener's lock is held across the check and the rebuild, so two events cannot
            // both see a changed rotation and rebuild twice.
            synchronized (this) {
                // The display rotation is compared, not the sensor angle, so tilts that leave the
                // screen rotation unchanged do nothing.
                int rotation = display.getRotation();
                if( rotation != lastRotation) {
                    lastRotation = rotation;
                    try {
                        if( virtualDisplay != null) virtualDisplay.release();
                        if( imageReader != null) {
                            imageReader.setOnImageAvailableListener(null, null);
                            imageReader.close();
                        }
                        // For example, a 1080x2400 portrait screen turned to landscape gets a new
                        // reader and display of 2400x1080.
                        setupVirtualDisplay();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Callback:  to be invoked for the next available image from the ImageReader;
     * saves the first image as a screenshot and then stops the projection.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        /**
         * @param reader this source ImageReader
         */
        @Override
        public void onImageAvailable(ImageReader reader) {

            // Frames that arrive after the first saved one are ignored, because the projection is
            // already being stopped.
            if (imageSaved) {
                return;
            }
            FileOutputStream fos = null;
            Image image = null;
            try {
                // The latest image drops any older queued frame; the result can be null when no
                // new frame is ready.
                image = imageReader.acquireLatestImage();
                if( image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Example: width 1080, pixel stride 4 and row stride 4352 give rowPadding 4352
                    // - 4320 = 32 bytes. The padded bitmap is therefore 1080 + 32/4 = 1088 pixels
                    // wide, so its rows match the buffer rows exactly.
                    int rowPadding = rowStride - pixelStride * screenWidth;

                    // create bitmap
                    Bitmap padded = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride,
                                screenHeight, Bitmap.Config.ARGB_8888);
                    padded.copyPixelsFromBuffer(buffer);
                    // The padding columns at the right are no part of the screen.
                    Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, screenWidth, screenHeight);

                    // The millisecond timestamp in the name keeps successive shots from
                    // overwriting each other.
                    File file = new File(MediaFiles.getOutputDirectory(), "myscreen_" + System.currentTimeMillis() + ".png");
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    // Set only after compress succeeds, so a failure before this point still shows
                    // the toast in the catch block.
                    imageSaved = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frameContainer.setVisibility(View.VISIBLE);
                            previewImageView.setImageBitmap(bitmap);

                            // After one second the preview is cleared before the bitmap is
                            // recycled, so the view no longer draws it, and then the activity
                            // finishes.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    previewImageView.setImageBitmap(null);
                                    bitmap.recycle();
                                    finish();
                                }
                            },1000);

                        }
                    });
                    // Also copies the PNG into the system image collection, in addition to the
                    // file in the output directory.
                    MediaStore.Images.Media.insertImage(getContentResolver(),
                            file.getAbsolutePath(), file.getName(), "Created from 123 Screen Recorder");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Nothing was saved: the user is told, and the screen closes as after a shot.
                if (!imageSaved) {
                    Toast.makeText(ScreenCaptureImageActivity.this, getString(R.string.capture_image_fail), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            finally {
                // A stop is requested on every pass that gets past the imageSaved check, whether
                // it saved, failed or found no image; the stream and the image are closed after
                // that.
                stopProjectionSafely();
                if( fos != null) {
                    try {  fos.close();  }
                    catch (IOException e) { e.printStackTrace(); }
                }
                if( image != null) {
                    image.close();
                }
            }
        }
    }

    @Override
    public void finish() {
        // Every finish path, including a refused grant and a failed save, starts the bubble menu
        // service again.
        startService(new Intent(this, BubbleMenuService.class));
        super.finish();
    }

}
