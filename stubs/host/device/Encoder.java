/*
 * Stand-in for the device's video encoder, which Robolectric lacks: its MediaRecorder writes nothing.
 * Given in @Config(shadows = Encoder.class), this MediaRecorder shadow writes the recording when it
 * ends (ScreenCaptureService ends it with reset(), a device also with stop()) to the descriptor, else
 * the path, that it was given. There is no encoding: the file's bytes say what was recorded (format,
 * size, bitrate, frame rate, length in ms).
 */
package device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class Encoder extends ShadowMediaRecorder {
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        writeRecording();
        super.stop();
    }

    @Override
    @Implementation
    protected void reset() {
        writeRecording();
        super.reset();
    }

    private void writeRecording() {
        if (getState() != STATE_RECORDING) {
            return;
        }
        byte[] recorded = ("format " + getOutputFormat() + ", " + getVideoWidth() + "x" + getVideoHeight()
                + ", " + getVideoEncodingBitRate() + " bit/s, " + getVideoFrameRate() + " fps, "
                + (SystemClock.uptimeMillis() - startedAt) + " ms\n").getBytes(StandardCharsets.UTF_8);
        try {
            if (getOutputFileDescriptor() != null) {
                // The descriptor is the caller's: written, not closed.
                new FileOutputStream(getOutputFileDescriptor()).write(recorded);
            } else {
                try (OutputStream out = new FileOutputStream(getOutputPath())) {
                    out.write(recorded);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("the recording could not be written", e);
        }
    }
}
