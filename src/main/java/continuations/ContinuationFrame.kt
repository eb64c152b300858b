/*
 * The caller's coroutine context, handed down with each store call made from blockingRun.
 */
package continuations

import kotlin.coroutines.CoroutineContext

class ContinuationFrame(@JvmField val context: CoroutineContext)
