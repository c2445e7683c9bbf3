/*
 * Finds each view of the issue form once, by id, under a given root view and keeps it in a public
 * final field, so callers read fields instead of calling findViewById again. The private
 * constructor makes bind the only way to create one.
 */
package databinding;

import ai.alredor.capture.sdk.R;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Binding for layout issue_form, as the data-binding compiler generates it.
 */
public class IssueBinding {
    private final View root;
    public final TextView descriptionLabel;
    public final EditText descriptionInput;
    public final EditText secondaryInput;
    public final TextView messageText;
    public final ProgressBar progressBar;
    public final View submitButton;
    public final TextView submitLabel;
    public final ProgressBar loadingView;
    public final View previewContainer;
    public final ImageView previewImage;
    public final View removeButton;

    /**
     * Lookups are not checked: any id the root lacks leaves its field null, and the failure shows
     * up only when that field is used.
     */
    private IssueBinding(View root) {
        this.root = root;
        descriptionLabel = root.findViewById(R.id.descriptionLabel);
        descriptionInput = root.findViewById(R.id.descriptionInput);
        secondaryInput = root.findViewById(R.id.secondaryInput);
        messageText = root.findViewById(R.id.messageText);
        progressBar = root.findViewById(R.id.progressBar);
        submitButton = root.findViewById(R.id.submitButton);
        submitLabel = root.findViewById(R.id.submitLabel);
        loadingView = root.findViewById(R.id.loadingView);
        previewContainer = root.findViewById(R.id.previewContainer);
        previewImage = root.findViewById(R.id.previewImage);
        removeButton = root.findViewById(R.id.removeButton);
    }

    /**
     * Each call builds a new binding; nothing is cached.
     */
    public static IssueBinding bind(View root) {
        return new IssueBinding(root);
    }

    public View getRoot() {
        return root;
    }
}
