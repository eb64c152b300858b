/*
 * The store's file: under the app's files folder, named after the store.
 */
package files

import android.content.Context
import delegates.StoreDelegate
import java.io.File

class FileProducer(@JvmField val kind: Int, private val context: Context, private val delegate: StoreDelegate) {
    fun invoke(): File = File(context.filesDir, "datastore/${delegate.name}.preferences.json")
}
