/*
 * Stand-in for the device's compositor and its image queue, which Robolectric lacks: draw() puts one
 * frame of a view into a virtual display's surface, as the compositor mirrors the screen into it.
 * Robolectric's native ImageReader never ends acquireLatestImage (it keeps finding another image), so
 * the shadow below hands out the next image instead, as a queue with one waiting frame does.
 */
package device;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;

public class ScreenFrames {

    public static void draw(Surface surface, View screen) {
        Canvas canvas = surface.lockHardwareCanvas();
        screen.draw(canvas);
        surface.unlockCanvasAndPost(canvas);
    }

    @Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false,
            callNativeMethodsByDefault = true)
    public static class ImageQueue extends ShadowNativeImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            ImageReader reader = ReflectionHelpers.getField(this, "realImageReader");
            return reader.acquireNextImage();
        }
    }
}
