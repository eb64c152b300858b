/*
 * The preferences store's callbacks: kind 0 gives the data that replaces a corrupt file (empty
 * preferences), kind 1 the migrations (the app has none).
 */
package app.datastore

import callbacks.OneArgFunction

class StoreCallbacks(@JvmField val owner: Any?, @JvmField val kind: Int) : OneArgFunction {
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> LinkedHashMap<String, Any?>()
        else -> emptyList<Any?>()
    }
}
