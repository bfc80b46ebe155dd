/*
 * Captures an intruder still with the deprecated Camera API. createPreviewTexture has to run
 * before takePicture, because the camera is bound to that off-screen texture and started in
 * preview before the capture. hasCameraPermission lets callers check the CAMERA grant first.
 * takePicture opens the camera, then writes the JPEG bytes and releases the camera in its
 * callback; failures are logged, not thrown.
 */
package app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes the intruder photo: a still from the front camera (the first camera when there is none),
 * without a preview on screen, saved as <root>/.innogallocker/intruder/intruder<time>.jpg.
 */
@SuppressWarnings("deprecation")
public class CameraHelper {

    /**
     * Created once and reused by each capture.
     */
    private static SurfaceTexture previewTexture;

    /**
     * The camera needs a preview target before it takes a picture; this one is never shown.
     */
    public static void createPreviewTexture() {
        if (previewTexture == null) {
            previewTexture = new SurfaceTexture(10);
        }
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void takePicture(Context context) {
        try {
            // Starts at camera 0, so a device with no front camera uses the first one; with
            // several front cameras the last one wins.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                }
            }
            // Camera.open throws if the camera is busy or absent; the outer catch logs it, and no
            // photo is taken.
            Camera camera = Camera.open(cameraId);
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
            // Capture is asynchronous: this method returns at once, and the file is written later
            // in onPictureTaken.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {
                        File dir = new File(AppUtils.appDir, "intruder");
                        dir.mkdirs();
                        FileOutputStream out = new FileOutputStream(
                                new File(dir, "intruder" + System.currentTimeMillis() + ".jpg"));
                        out.write(data);
                        out.close();
                    } catch (Exception e) {
                        Logger.d("intruder photo not saved :: " + e);
                    }
                    // Released after the save attempt, whether or not the write succeeded.
                    camera.release();
                }
            });
        } catch (Exception e) {
            Logger.d("intruder photo failed :: " + e);
        }
    }
}
