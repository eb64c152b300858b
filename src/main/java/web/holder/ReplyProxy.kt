/*
 * Answers a web message's sender (androidx.webkit's JavaScriptReplyProxy).
 */
package web.holder

import androidx.webkit.internal.JavaScriptReplyProxyImpl
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface

class ReplyProxy(boundary: JsReplyProxyBoundaryInterface) : JavaScriptReplyProxyImpl(boundary)
