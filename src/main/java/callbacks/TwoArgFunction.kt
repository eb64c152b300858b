/*
 * A function of two arguments: the store's transforms and tasks take the data (or the scope) and
 * the caller's ContinuationFrame.
 */
package callbacks

fun interface TwoArgFunction {
    fun invoke(first: Any?, second: Any?): Any?
}
