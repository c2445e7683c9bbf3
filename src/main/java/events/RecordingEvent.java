package events;

/**
 * Posted by the recording overlay: true when its start button is pressed, false on stop.
 */
public class RecordingEvent {
    public boolean recording;
}
