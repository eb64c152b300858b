/*
 * A state holder updated without locks: stateUpdater reads the state and compareAndSet replaces
 * it only if nobody changed it since. null is kept as NullMarker.INSTANCE.
 */
package flows

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import markers.NullMarker

class AtomicStateFlow(initial: Any?) {
    @Volatile
    @JvmField
    var state: Any? = initial ?: NullMarker.INSTANCE

    fun compareAndSet(expect: Any?, update: Any?): Boolean = stateUpdater.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<AtomicStateFlow, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicStateFlow::class.java, Any::class.java, "state")
    }
}
