/*
 * Window insets, equal when the wrapped insets are.
 */
package viewcompat

import android.view.WindowInsets

class WindowInsetsData(private val insets: WindowInsets) {
    @JvmField
    val impl = Impl()

    inner class Impl {
        fun isConsumed(): Boolean = insets.isConsumed
    }

    /**
     * Only the system bars' top edge is returned.
     */
    fun topInset(): Int = insets.getInsets(WindowInsets.Type.systemBars()).top

    /**
     * Equality and hashCode both use the wrapped WindowInsets, so two wrappers of equal insets
     * match.
     */
    override fun equals(other: Any?): Boolean = other is WindowInsetsData && other.insets == insets

    override fun hashCode(): Int = insets.hashCode()
}
