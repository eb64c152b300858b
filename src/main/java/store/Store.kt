/*
 * A data store: updateData runs a transform over the current data and keeps its result; getData
 * reads it.
 */
package store

import callbacks.TwoArgFunction
import continuations.ContinuationFrame
import flows.DataFlow

interface Store {
    fun updateData(transform: TwoArgFunction, continuation: ContinuationFrame): Any?

    fun getData(): DataFlow
}
