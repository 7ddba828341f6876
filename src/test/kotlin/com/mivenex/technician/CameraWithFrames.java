/*
 * Replaces Robolectric's Camera.open so that the camera the app opens is kept in a static field,
 * where a test can reach it and push preview frames.
 */
package com.mivenex.technician;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, remembering the camera the app opens so that a test can feed it frames. */
@Implements(Camera.class)
public class CameraWithFrames extends ShadowCamera {
    /**
     * The last camera opened in this process; being static, it carries over between tests until
     * the next open.
     */
    public static Camera opened;

    @Implementation
    protected static Camera open() {
        opened = ShadowCamera.open();
        return opened;
    }
}
