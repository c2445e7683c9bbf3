/*
 * Finds the widget screen's buttons and its recording and placeholder panels once, by id, under a
 * root view and holds them in public final fields; the tests click the buttons and read the
 * panels' visibility through these fields.
 */
package databinding;

import ai.alredor.capture.sdk.R;

import android.view.View;
import android.widget.Button;

/**
 * Binding for layout alredor_widget, as the data-binding compiler generates it.
 */
public class RecordBinding {
    private final View root;
    public final Button launchButton;
    public final Button recordingOption;
    public final View recordingView;
    public final Button openFileButton;
    public final Button clearButton;
    public final Button recordButton;
    public final View placeholderView;

    /**
     * Any id missing under the root leaves that field null, with no error here.
     */
    private RecordBinding(View root) {
        this.root = root;
        launchButton = root.findViewById(R.id.launchButton);
        recordingOption = root.findViewById(R.id.recordingOption);
        recordingView = root.findViewById(R.id.recordingView);
        openFileButton = root.findViewById(R.id.openFileButton);
        clearButton = root.findViewById(R.id.clearButton);
        recordButton = root.findViewById(R.id.recordButton);
        placeholderView = root.findViewById(R.id.placeholderView);
    }

    public static RecordBinding bind(View root) {
        return new RecordBinding(root);
    }

    public View getRoot() {
        return root;
    }
}
