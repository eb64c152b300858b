/*
 * Stands for null inside state holders, so that compareAndSet always sees an object.
 */
package markers

class NullMarker private constructor() {
    companion object {
        @JvmField
        val INSTANCE = NullMarker()
    }
}
