/*
 * Layout params of a CoordinatorLayout child, with the behavior that drives it.
 */
package layouts

import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import viewcompat.WindowInsetsData

class ChildLayoutParams(width: Int, height: Int) : FrameLayout.LayoutParams(width, height) {
    @JvmField
    var behavior: Behavior? = null

    /** Drives a child; it takes the layout's window insets and returns those it leaves. */
    open class Behavior {
        open fun onApplyWindowInsets(layout: CoordinatorLayout, child: View, insets: WindowInsetsData): WindowInsetsData =
            insets
    }
}
