/*
 * Per-view data kept for views without holding them alive.
 */
package viewcompat

import android.view.View
import java.util.WeakHashMap

object ViewCompatSupport {
    @JvmStatic
    val viewMap = WeakHashMap<View, Any?>()
}
