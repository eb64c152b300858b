/*
 * Layout params of a CoordinatorLayout child, with the behavior that drives it.
 */
package layouts

import android.widget.FrameLayout

class ChildLayoutParams(width: Int, height: Int) : FrameLayout.LayoutParams(width, height) {
    @JvmField
    var behavior: Any? = null
}
