/*
 * A function of one argument, as the store's callbacks and the caller's edit blocks are.
 */
package callbacks

fun interface OneArgFunction {
    fun invoke(arg: Any?): Any?
}
