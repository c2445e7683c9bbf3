/*
 * Stand-in for androidx.core.content.ContextCompat (part of androidx.core, an AAR that no registry
 * here serves as a jar). Only the members the SDK calls, over the platform's own Context methods.
 */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
