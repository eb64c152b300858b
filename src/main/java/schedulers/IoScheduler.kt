/*
 * The dispatcher of the store's scope: the IO dispatcher of kotlinx-coroutines.
 */
package schedulers

import coroutines.DispatcherHolder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

class IoScheduler private constructor() : CoroutineDispatcher() {

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        DispatcherHolder.io.dispatch(context, block)
    }

    companion object {
        @JvmField
        val INSTANCE = IoScheduler()
    }
}
