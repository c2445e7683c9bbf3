package androidx.databinding;

import ai.alredor.capture.sdk.R;

import android.view.View;

import databinding.IssueBinding;
import databinding.RecordBinding;
import ui.FloatingBinding;

/**
 * The layouts that have a binding, and their binding classes, as the data-binding compiler lists
 * them for DataBindingUtil.
 */
public class DataBinderMapperImpl {

    public static Object getDataBinder(View root, int layoutId) {
        if (layoutId == R.layout.floating_layout) {
            return FloatingBinding.bind(root);
        } else if (layoutId == R.layout.issue_form) {
            return IssueBinding.bind(root);
        } else if (layoutId == R.layout.alredor_widget) {
            return RecordBinding.bind(root);
        }
        throw new IllegalArgumentException("No binding for layout " + layoutId);
    }
}
