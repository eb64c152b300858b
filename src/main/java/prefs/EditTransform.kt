/*
 * An edit of the preferences: the caller's transform gets a mutable copy of the current
 * preferences, and what it returns becomes the new data.
 */
package prefs

import callbacks.TwoArgFunction

class EditTransform(
    private val transform: TwoArgFunction,
    @JvmField val continuation: Any?,
    @JvmField val kind: Int
) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? = transform.invoke(LinkedHashMap(first as Map<*, *>), second)
}
