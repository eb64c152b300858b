/*
 * Exercises TaggedHolder, a single class whose behaviour is picked by its constructor arguments,
 * usually a wrapped object plus an integer tag, on the Android framework that Robolectric
 * supplies. Each test builds holders for one role and drives them through their public calls. It
 * then checks the return values and the fields of the objects it passed in, which it also sets
 * directly to arrange each case. The remote-call test pairs a holder with a local Binder that
 * decodes the parcel it receives.
 */
package web.holder

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.view.ContentInfo
import android.view.View
import android.view.WindowInsets
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.r0_2
import androidx.fragment.app.s_2
import androidx.fragment.app.v0
import blockstore.BlockstoreClient
import blockstore.BlockstoreKey
import blockstore.BlockstoreServiceProxy
import clients.ContextClient
import com.getcapacitor.k_2
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.material.sidesheet.SideSheetBehavior
import com.lorvonor.os.Puente
import contexts.ContextHolder
import holders.ProviderHolder
import identity.IdentityClient
import identity.IdentityServiceProxy
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.time.Duration
import java.util.ArrayDeque
import java.util.EnumSet
import java.util.concurrent.Callable
import json.JsonTypeException
import layouts.ChildLayoutParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import results.ResultData
import store.InitialState
import store.LoadedState
import store.StoreState
import store.TerminalState
import tasks.TaskSource
import viewcompat.WindowInsetsData

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {
    /**
     * The Robolectric application, used wherever a Context is needed.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Public via JvmField so that fabricaDeEnumSet can read its generic type by reflection;
     * EnumSet<Thread.State> names a concrete enum.
     */
    @JvmField
    val estados: EnumSet<Thread.State>? = null

    /**
     * The wildcard leaves no enum type to build from, which construct must reject.
     */
    @JvmField
    val cualquiera: EnumSet<*>? = null

    /**
     * Gives the Throwable that accion throws, or null when it completes.
     */
    private fun falla(accion: () -> Unit): Throwable? = runCatching(accion).exceptionOrNull()

    @Test
    fun estadoDelFlujo() {
        val flujo = TaggedHolder(21)
        assertSame(InitialState.INSTANCE, flujo.currentState())
        flujo.updateState(LoadedState("a", 2))
        // The second LoadedState, with 1 against the current 2, leaves "a" in place.
        flujo.updateState(LoadedState("b", 1))
        assertEquals("a", (flujo.currentState() as LoadedState).value)
        val fin = TerminalState(IOException())
        flujo.updateState(fin)
        // Once a TerminalState is held, later updates leave it unchanged.
        flujo.updateState(LoadedState("c", 9))
        assertSame(fin, flujo.currentState())
        val raro = TaggedHolder(21)
        raro.updateState(object : StoreState(0) {})
        // An unknown StoreState subclass as the current state makes the next update fail with
        // NoWhenBranchMatchedException, Kotlin's error when no branch of a when matches.
        assertTrue(falla { raro.updateState(LoadedState("c", 9)) } is NoWhenBranchMatchedException)
    }

    @Test
    fun pilaDeAmbitos() {
        val lector = TaggedHolder(20)
        // The holder's value is the scope stack itself, so the test pushes Long scopes onto it
        // directly.
        val pila = lector.value as ArrayDeque<Any>
        // An empty stack reads as scope 0, so expectScope(0) and verifyComplete both pass.
        assertEquals(0L, lector.peekScope())
        lector.expectScope(0)
        lector.verifyComplete()
        pila.push(5L)
        lector.expectScope(5)
        assertEquals("data item not completed, stackSize: 1 scope: 5", falla { lector.verifyComplete() }!!.message)
        pila.push(7L)
        // With 7 on top of 5, expectScope(5) still passes; the loop below shows that a negative
        // top, -1 or -2, makes it throw IOException.
        lector.expectScope(5)
        for (raro in listOf(-1L, -2L)) {
            pila.push(raro)
            assertTrue(falla { lector.expectScope(5) } is IOException)
        }
    }

    @Test
    fun fabricaDeEnumSet() {
        val tipo = javaClass.getField("estados").genericType
        // The parameterized type EnumSet<Thread.State> yields an empty EnumSet of that enum.
        assertEquals(EnumSet.noneOf(Thread.State::class.java), TaggedHolder(tipo, 0).construct())
        // Both the wildcard EnumSet and a plain class that is not an EnumSet end in
        // JsonTypeException.
        for (malo in listOf(javaClass.getField("cualquiera").genericType, String::class.java)) {
            assertTrue(falla { TaggedHolder(malo, 0).construct() } is JsonTypeException)
        }
    }

    @Test
    fun contenidoAlturaYContexto() {
        val info = ContentInfo.Builder(ClipData.newPlainText("nota", "hola"), ContentInfo.SOURCE_CLIPBOARD)
            .setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        val contenido = TaggedHolder(info)
        assertSame(info, contenido.getWrapped())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, contenido.getFlags())
        assertEquals("hola", contenido.getClip().getItemAt(0).text)
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, contenido.getSource())
        // Each getter passes the wrapped ContentInfo's value through, and toString wraps the
        // ContentInfo's own string.
        assertEquals("ContentInfoCompat{$info}", contenido.toString())

        val hoja = SideSheetBehavior<View>().apply { m = 500; l = 300; n = 250 }
        assertEquals(0, TaggedHolder(hoja, 0).collapsedSheetHeight)
        hoja.n = 50
        // A new holder is built after n changes; both expectations fit m − l − n floored at zero:
        // 500 − 300 − 250 gives 0, and 500 − 300 − 50 gives 150.
        assertEquals(150, TaggedHolder(hoja, 0).collapsedSheetHeight)

        val proveedor = TaggedHolder(ProviderHolder(ContextHolder(app)), 0)
        val cliente = proveedor.provide() as ContextClient
        assertSame(app, cliente.context)
        // Each provide builds a new client, each on the application context.
        assertNotSame(cliente, proveedor.provide())
    }

    @Test
    fun insetsNuevosEIguales() {
        val capa = CoordinatorLayout(app)
        val oyente = TaggedHolder(capa, 0)
        // Insets whose only nonzero value is the top system-bar inset.
        fun insets(arriba: Int) = WindowInsetsData(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, arriba, 0, 0)).build())
        val primeros = insets(24)
        assertSame(primeros, oyente.onApplyInsets(capa, primeros))
        assertSame(primeros, capa.q)
        assertTrue(capa.r)
        assertFalse(capa.willNotDraw())
        // The first insets are returned and stored in q, r is set, drawing is switched on and a
        // layout is requested.
        assertTrue(capa.isLayoutRequested)
        oyente.onApplyInsets(capa, insets(24))
        // Equal insets held in a new object do not replace the stored one.
        assertSame(primeros, capa.q)
        val consumidos = WindowInsetsData(WindowInsets.CONSUMED)
        capa.addView(View(app).apply { fitsSystemWindows = true }, ChildLayoutParams(0, 0).apply {
            behavior = object : ChildLayoutParams.Behavior() {
                override fun onApplyWindowInsets(layout: CoordinatorLayout, child: View, insets: WindowInsetsData) = consumidos
            }
        })
        assertSame(consumidos, oyente.onApplyInsets(capa, insets(0)))
        assertFalse(capa.r)
        // With a zero top and a child whose behavior consumes the insets, the call returns the
        // behavior's consumed insets, clears r and stops the layout drawing.
        assertTrue(capa.willNotDraw())
    }

    @Test
    fun resultadoParaUnFragmentConocidoYUnoDesconocido() {
        val gestor = v0()
        val recibido = ArrayList<Any?>()
        gestor.c.a["f1"] = object : s_2(null) {
            override fun s(requestCode: Int, resultCode: Int, data: Intent?) {
                recibido.addAll(listOf(requestCode, resultCode, data))
            }
        }
        val datos = Intent("hecho")
        gestor.F.add(r0_2("nadie", 3))
        gestor.F.add(r0_2("f1", 7))
        val oyente = TaggedHolder(gestor, 0)
        oyente.onResult(ResultData(Activity.RESULT_OK, datos))
        assertEquals(listOf(7, Activity.RESULT_OK, datos), recibido)
        oyente.onResult(ResultData(Activity.RESULT_OK, datos))
        assertTrue(gestor.F.isEmpty())
        // After two results both queued entries are gone. Only f1, with request code 7, has
        // received one; the entry for "nadie", which has no active fragment, delivers nothing.
        assertEquals(3, recibido.size)
    }

    @Test
    fun observadorDeDialogoYDeHuella() {
        val vista = View(app)
        val actividad = Robolectric.setupActivity(ComponentActivity::class.java)
        val dialogo = s_2(vista).apply { h0_3 = true; l0 = Dialog(actividad) }
        TaggedHolder(dialogo, 1).onChanged(null)
        assertNull(vista.parent)
        TaggedHolder(dialogo, 1).onChanged(actividad)
        assertTrue(vista.parent != null)
        // A null owner attaches nothing; the first activity puts the view into the dialog, and a
        // second one throws IllegalStateException.
        assertTrue(falla { TaggedHolder(dialogo, 1).onChanged(actividad) } is IllegalStateException)

        var reinicios = 0
        val texto = TextView(app)
        val huella = TaggedHolder(prompts.FingerprintDialog(Handler(Looper.getMainLooper()), Runnable { reinicios++ }, texto), 0)
        huella.onChanged("Pon el dedo")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        huella.onChanged("Otra vez")
        assertEquals("Otra vez", texto.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(0, reinicios)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The second message, at 1500 ms, restarts the timer. At 3000 ms, 1500 ms after that
        // message, the Runnable has not run; by 3500 ms it has run once.
        assertEquals(1, reinicios)
    }

    /** Plays the Google Play services end: reads the call's parcel as the service would. */
    private class Servicio(private val descriptor: String, private val leer: (Parcel) -> Any?) : Binder() {
        var codigo = 0
        var callback: Any? = null
        var peticion: Any? = null

        /**
         * Reads the parcel in the order the proxy writes it: interface token, callback binder, the
         * 1 that marks a non-null parcelable, and then the request.
         */
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            codigo = code
            // Throws SecurityException when the token the proxy wrote differs from descriptor.
            data.enforceInterface(descriptor)
            callback = data.readStrongBinder()
            assertEquals(1, data.readInt())
            peticion = leer(data)
            reply!!.writeNoException()
            return true
        }
    }

    @Test
    fun llamadasRemotas() {
        val identidad = Servicio("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService") {
            GetCredentialRequest.CREATOR.createFromParcel(it)
        }
        val pedir = GetCredentialRequest(emptyList(), android.os.Bundle(), "https://club.example", android.os.ResultReceiver(null))
        TaggedHolder(pedir, 12).accept(IdentityClient(IdentityServiceProxy(identidad)), TaskSource())
        assertEquals(1, identidad.codigo)
        assertTrue(identidad.callback is identity.CredentialCallback)
        // Tag 12 makes accept send transaction 1 with a CredentialCallback and the request
        // unchanged.
        assertEquals("https://club.example", (identidad.peticion as GetCredentialRequest).origin)

        val almacen = Servicio(BlockstoreServiceProxy.DESCRIPTOR) { StoreBytesData.CREATOR.createFromParcel(it) }
        val datos = StoreBytesData.Builder().setKey("llave").setBytes(byteArrayOf(1, 2, 3)).build()
        TaggedHolder(BlockstoreKey(), datos).accept(BlockstoreClient(BlockstoreServiceProxy(almacen)), TaskSource())
        assertEquals(10, almacen.codigo)
        assertTrue(almacen.callback is blockstore.StoreBytesCallback)
        assertEquals("llave", (almacen.peticion as StoreBytesData).key)
        // The Blockstore call goes out as transaction 10 and carries the key and bytes intact.
        assertArrayEquals(byteArrayOf(1, 2, 3), (almacen.peticion as StoreBytesData).bytes)
    }

    @Test
    fun mensajeWebLlegaAlPuenteComoLlamada() {
        val puente = Puente.arrancar()
        fun mensaje(id: String) = InvocationHandler { _, metodo, _ ->
            when (metodo.name) {
                "getPorts" -> arrayOf<InvocationHandler>()
                "getData" -> """{"type":"message","callbackId":"$id","pluginId":"OrigenApp","methodName":"leer","options":{}}"""
                else -> null
            }
        }
        // Runs the Callable handed to getOrCreatePeer, so the reply object is whatever the holder
        // asks to create.
        val respuesta = InvocationHandler { _, metodo, args ->
            if (metodo.name == "getOrCreatePeer") (args[0] as Callable<*>).call() else null
        }
        val oyente = TaggedHolder(k_2(puente.handler), 0)
        val web = puente.bridge.webView
        oyente.onPostMessage(web, mensaje("w2"), Uri.parse("https://localhost"), false, respuesta)
        oyente.onPostMessage(web, mensaje("w1"), Uri.parse("https://localhost"), true, respuesta)
        assertTrue(puente.respuesta("w1").getBoolean("success"))
        // Only the main-frame message, w1, reaches the bridge and is answered with success; the
        // message from a subframe, w2, never arrives.
        assertNull(puente.llegada("w2"))
    }
}
