/*
 * What a preferences store is built from, and the store once built (instance, under lock).
 */
package delegates

import callbacks.OneArgFunction
import kotlinx.coroutines.CoroutineScope
import v4.CorruptionHandler

class StoreDelegate(
    @JvmField val name: String,
    @JvmField val corruptionHandler: CorruptionHandler,
    @JvmField val produceMigrations: OneArgFunction,
    @JvmField val scope: CoroutineScope
) {
    @JvmField
    var instance: Any? = null

    @JvmField
    val lock = Any()
}
