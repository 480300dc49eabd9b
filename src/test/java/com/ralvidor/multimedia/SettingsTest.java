package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;

import com.ralvidor.multimedia.service.ShowCameraService;
import com.ralvidor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static ShadowWindowManagerImpl windows() {
        Context app = RuntimeEnvironment.getApplication();
        return (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void faceCameraShowsFrontCameraAndCloses() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ServiceController<ShowCameraService> camera = Robolectric.buildService(ShowCameraService.class).create().startCommand(0, 1);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, windows().getViews().size());

        View overlay = windows().getViews().get(0);
        overlay.findViewById(R.id.closeView).performClick();
        assertTrue(shadowOf(camera.get()).isStoppedBySelf());
        camera.destroy();
        assertTrue(windows().getViews().isEmpty());
    }
}
