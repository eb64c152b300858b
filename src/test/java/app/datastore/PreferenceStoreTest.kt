/*
 * Checks PreferenceStore end to end under Robolectric: edits made through updateData land in a
 * JSON file named after the store and read back through getData, a store of another name starts
 * empty, and a corrupt file reads as empty preferences and is rewritten by the next edit.
 */
package app.datastore

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun leer(nombre: String) = runBlocking { PreferenceStore(app, nombre).dataStore.getData().first() }

    @Suppress("UNCHECKED_CAST")
    private fun poner(nombre: String, vararg pares: Pair<String, Any>) =
        PreferenceStore(app, nombre).updateData { (it as MutableMap<String, Any>).putAll(pares) }

    @Test
    fun lasEdicionesSeGuardanEnElFicheroDeSuNombre() {
        poner("ajustes", "tema" to "oscuro", "avisos" to true)
        assertEquals(mapOf("tema" to "oscuro", "avisos" to true), leer("ajustes"))
        poner("ajustes", "tema" to "claro")
        // The second edit keeps "avisos" because the block adds its pairs to the current map
        // rather than replacing it.
        assertEquals(mapOf("tema" to "claro", "avisos" to true), leer("ajustes"))
        assertEquals(emptyMap<String, Any>(), leer("otra"))
    }

    @Test
    fun unFicheroCorruptoSeLeeVacioYLaEdicionLoRehace() {
        val fichero = File(app.filesDir, "datastore/ajustes.preferences.json")
        fichero.parentFile!!.mkdirs()
        fichero.writeText("{no es json")
        // The broken text throws JSONException, so the corruption handler's empty map is used.
        assertEquals(emptyMap<String, Any>(), leer("ajustes"))
        poner("ajustes", "veces" to 1)
        // The edit wrote valid JSON again over the corrupt file.
        assertEquals(1, JSONObject(fichero.readText()).getInt("veces"))
    }
}
