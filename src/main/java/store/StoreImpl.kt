/*
 * The preferences store over its file. The data is read once, its init tasks run over it, and the
 * result is kept as the loaded state of a state flow (TaggedHolder kind 21); each update that
 * changes the data writes the file and raises the version. A file that can't be parsed is
 * replaced by the corruption handler's data. File work runs on the store's scope.
 */
package store

import callbacks.TwoArgFunction
import continuations.ContinuationFrame
import flows.DataFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import v4.CorruptionHandler
import web.holder.TaggedHolder

class StoreImpl(
    private val storage: FileBackedStorage,
    private val initTasks: List<*>,
    private val corruptionHandler: CorruptionHandler,
    private val scope: CoroutineScope
) : Store {
    private val state = TaggedHolder(21)
    private val lock = Any()

    override fun getData(): DataFlow = DataFlow(flow { emit(onScope { current() }) })

    override fun updateData(transform: TwoArgFunction, continuation: ContinuationFrame): Any? = onScope {
        synchronized(lock) {
            val before = current()
            val after = transform.invoke(before, continuation)
            if (after != before) {
                storage.write(after)
                state.updateState(LoadedState(after, state.currentState()!!.version + 1))
            }
            after
        }
    }

    private fun current(): Any? = synchronized(lock) {
        val now = state.currentState()
        if (now is LoadedState) return now.value
        var data: Any? = try {
            storage.read()
        } catch (e: JSONException) {
            corruptionHandler.handleCorruption(e).also { storage.write(it) }
        } catch (e: Exception) {
            state.updateState(FailedState(e, now?.version ?: 0))
            throw e
        }
        val frame = ContinuationFrame(scope.coroutineContext)
        for (task in initTasks) data = (task as TwoArgFunction).invoke(data, frame)
        state.updateState(LoadedState(data, 0))
        data
    }

    private fun <T> onScope(work: () -> T): T = runBlocking { scope.async { work() }.await() }
}
