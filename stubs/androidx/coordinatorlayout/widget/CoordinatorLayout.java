/*
 * Stand-in for androidx.coordinatorlayout's CoordinatorLayout in the app's minified form, the only
 * form the project's code knows. Capacitor's bridge layout inflates it; it lays out its children
 * as a FrameLayout does.
 */
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
