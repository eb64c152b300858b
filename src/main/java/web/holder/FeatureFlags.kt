/*
 * WebView features the web message listener depends on, as androidx.webkit reports them.
 */
package web.holder

import androidx.webkit.WebViewFeature

enum class FeatureFlags(private val feature: String) {
    MESSAGE_PAYLOAD(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER);

    fun isSupported(): Boolean = WebViewFeature.isFeatureSupported(feature)
}
