/*
 * Camera shadow that feeds the JPEG callback the setScene file's bytes; unlike Android's Camera,
 * it never invokes the raw callback.
 */
package host;

import android.hardware.Camera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Device stand-in for the camera, which can't be had here: a Robolectric Camera shadow whose
 * takePicture hands the JPEG callback the bytes of the picture file set with
 * {@link #setScene(File)}, the scene in front of the camera. Enable it with
 * {@code @Config(shadows = CameraStandIn.class)}.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private static File scene;

    @RealObject
    private Camera camera;

    public static void setScene(File picture) {
        scene = picture;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null)
            shutter.onShutter();
        try {
            if (jpeg != null)
                jpeg.onPictureTaken(Files.readAllBytes(scene.toPath()), camera);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
