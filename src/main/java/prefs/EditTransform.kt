/*
 * An edit of the preferences: the caller's transform works on a mutable copy of the current
 * preferences, and the copy becomes the new data.
 */
package prefs

import callbacks.TwoArgFunction

class EditTransform(
    private val transform: TwoArgFunction,
    @JvmField val continuation: Any?,
    @JvmField val kind: Int
) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        val copy = LinkedHashMap(first as Map<*, *>)
        transform.invoke(copy, second)
        return copy
    }
}
