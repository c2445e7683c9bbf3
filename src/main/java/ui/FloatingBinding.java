/*
 * Finds the recording overlay's container, start and stop buttons and timer text once under a root
 * view; RecordingIdentifierService exposes it as binding, which its tests click and read, and a
 * missing id leaves its field null.
 */
package ui;

import ai.alredor.capture.sdk.R;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Binding for layout floating_layout, as the data-binding compiler generates it.
 */
public class FloatingBinding {
    private final View root;
    public final LinearLayout container;
    public final Button startButton;
    public final Button stopButton;
    public final TextView timerText;

    private FloatingBinding(View root) {
        this.root = root;
        container = root.findViewById(R.id.container);
        startButton = root.findViewById(R.id.startButton);
        stopButton = root.findViewById(R.id.stopButton);
        timerText = root.findViewById(R.id.timerText);
    }

    public static FloatingBinding bind(View root) {
        return new FloatingBinding(root);
    }

    public View getRoot() {
        return root;
    }
}
