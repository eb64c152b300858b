/*
 * Stand-in for androidx.coordinatorlayout's CoordinatorLayout in the app's minified form, the only
 * form the project's code knows. Capacitor's bridge layout inflates it; it lays out its children
 * as a FrameLayout does. q holds the last window insets, r whether they leave room at the top.
 */
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import viewcompat.WindowInsetsData;

public class CoordinatorLayout extends FrameLayout {
    public WindowInsetsData q;
    public boolean r;

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
