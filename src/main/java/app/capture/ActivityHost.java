package app.capture;

/**
 * A screen that a ScreenshotController works for, and closes once the capture has started.
 */
public interface ActivityHost {
}
