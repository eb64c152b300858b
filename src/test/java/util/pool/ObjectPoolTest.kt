/*
 * Checks an object pool of capacity two, which hands back the last item released and refuses
 * duplicates, and a task type that runs its block on itself as a new thread.
 */
package util.pool

import app.filesystem.task.InvokeThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import pooled.PooledItem

class ObjectPoolTest {
    private class Pieza : PooledItem

    @Test
    fun elUltimoEnEntrarEsElPrimeroEnSalirYUnaPiezaNoEntraDosVeces() {
        val pool = ObjectPool(2)
        val a = Pieza()
        val b = Pieza()
        pool.release(a)
        pool.release(b)
        // The pool is already full, so this third item is dropped and size stays 2.
        pool.release(Pieza())
        assertEquals(2, pool.size)
        assertSame(b, pool.acquire())
        // Only a remains pooled after b was taken, so releasing a again throws rather than storing
        // it twice.
        assertEquals(IllegalStateException::class.java, runCatching { pool.releaseSafely(a) }.exceptionOrNull()?.javaClass)
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
        pool.releaseSafely(a)
        pool.releaseSafely(b)
        // a and b fill both slots again, so a third item is refused with false.
        assertFalse(pool.releaseSafely(Pieza()))
    }

    @Test
    fun invokeThreadLlamaEnUnHiloNuevo() {
        var hilo: Thread? = null
        val tarea = InvokeThread { hilo = Thread.currentThread() }
        tarea.start()
        tarea.join()
        // The block sees tarea itself as the current thread, so InvokeThread is the thread it runs
        // on.
        assertSame(tarea, hilo)
        assertNotSame(Thread.currentThread(), hilo)
    }
}
