/*
 * Keeps the preferences in their file as a JSON object. A missing file is empty preferences; a file
 * that isn't a JSON object throws JSONException, which the store treats as corruption.
 */
package store

import java.io.File
import org.json.JSONObject
import paths.PathProducer

class FileBackedStorage(private val producePath: PathProducer) {

    fun read(): MutableMap<String, Any?> {
        val file = producePath.invoke()
        val data = LinkedHashMap<String, Any?>()
        if (!file.exists()) return data
        val json = JSONObject(file.readText())
        for (key in json.keys()) data[key] = json.get(key)
        return data
    }

    /** Written to a scratch file first, then renamed over the old one. */
    fun write(data: Any?) {
        val file = producePath.invoke()
        file.parentFile?.mkdirs()
        val scratch = File(file.path + ".tmp")
        scratch.writeText(JSONObject(data as Map<*, *>).toString())
        if (!scratch.renameTo(file)) throw java.io.IOException("no se pudo escribir $file")
    }
}
