// Stand-in for CameraX's PreviewView: CameraX is not served by this machine's registry. The time
// clock only creates the view and hands it to its reader, which shows the platform camera's
// preview on it, so a plain SurfaceView serves.
package androidx.camera.view

import android.content.Context
import android.view.SurfaceView

/**
 * A bare SurfaceView, unlike CameraX's PreviewView, which is a FrameLayout offering a surface
 * provider.
 */
class PreviewView(context: Context) : SurfaceView(context)
