/*
 * Told of a pager's scroll state, progress and selected item.
 */
package listeners

interface ProgressListener {
    fun onStateChanged(state: Int)

    fun onProgress(index: Int, fraction: Float)

    fun onItemSelected(index: Int)
}
