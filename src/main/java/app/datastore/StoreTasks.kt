/*
 * The preferences store's tasks. Kind 0 is the update that PreferenceStore.updateData runs through
 * blockingRun: the caller's block edits the current preferences through dataStore.updateData.
 * Kind 6 is the init task that runs the migrations over the data read from the file, once.
 */
package app.datastore

import callbacks.OneArgFunction
import callbacks.TwoArgFunction
import continuations.ContinuationFrame

class StoreTasks(
    @JvmField val owner: Any?,
    @JvmField val block: Any?,
    @JvmField val continuation: Any?,
    @JvmField val kind: Int
) : TwoArgFunction {

    constructor(migrations: Any?, continuation: Any?, kind: Int) : this(migrations, null, continuation, kind)

    override fun invoke(first: Any?, second: Any?): Any? = when (kind) {
        0 -> (owner as PreferenceStore).dataStore.updateData(
            TwoArgFunction { prefs, _ -> (block as OneArgFunction).invoke(prefs); prefs },
            second as ContinuationFrame
        )
        else -> {
            var data = first
            for (migration in owner as List<*>) data = (migration as OneArgFunction).invoke(data)
            data
        }
    }
}
