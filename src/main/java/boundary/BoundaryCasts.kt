/*
 * Casts the WebView's objects to the support library's boundary interfaces (androidx.webkit).
 */
package boundary

import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

object BoundaryCasts {
    @JvmStatic
    fun castTo(boundary: Class<*>, handler: InvocationHandler?): Any? =
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(boundary, handler)
}
