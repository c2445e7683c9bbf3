/*
 * Stand-in for androidx.databinding.DataBindingUtil (Android's data-binding runtime, an AAR that no
 * registry here serves as a jar). Only inflate, the member the SDK calls: it inflates the layout and
 * hands the view to the binder that the project's DataBinderMapperImpl names for that layout.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    @SuppressWarnings("unchecked")
    public static <T> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent && parent != null) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return (T) DataBinderMapperImpl.getDataBinder(root, layoutId);
    }
}
