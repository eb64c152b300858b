/*
 * Scope and blocking entry points of the preferences store, handed on to kotlinx-coroutines.
 */
package coroutines

import callbacks.TwoArgFunction
import continuations.ContinuationFrame
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

object CoroutineHelpers {
    @JvmStatic
    fun scopeOf(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    /** Runs the task on this thread, which waits for it: task(scope, frame). */
    @JvmStatic
    fun blockingRun(task: TwoArgFunction): Any? = runBlocking {
        task.invoke(this, ContinuationFrame(coroutineContext))
    }
}
