/*
 * The dispatchers the store uses.
 */
package coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object DispatcherHolder {
    @JvmStatic
    val io: CoroutineDispatcher
        get() = Dispatchers.IO
}
