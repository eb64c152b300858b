/*
 * Makes the app-side peer of a WebView object: kind 1, the reply proxy of a web message.
 */
package peers

import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import web.holder.ReplyProxy

class PeerFactory(private val boundary: IsomorphicObjectBoundaryInterface, @JvmField val kind: Int) : Callable<Any> {
    override fun call(): Any = ReplyProxy(boundary as JsReplyProxyBoundaryInterface)
}
