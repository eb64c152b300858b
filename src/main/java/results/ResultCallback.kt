/*
 * Told of an activity result.
 */
package results

interface ResultCallback {
    fun onResult(result: Any?)
}
