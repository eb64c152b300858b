/*
 * Pools objects in a fixed array as a last-in, first-out stack: release writes at index size and
 * acquire reads from size - 1, so the most recently released object is handed out first. When the
 * array is full, both release methods drop the instance. releaseSafely also scans every filled
 * slot, so its cost grows with size.
 */
package util.pool

import pooled.PooledItem

/**
 * A fixed-size pool of objects; the default capacity is 256.
 * [releaseSafely] rejects an instance that is already pooled.
 */
open class ObjectPool {

    @JvmField
    val items: Array<Any?>

    @JvmField
    var size = 0

    constructor(maxPoolSize: Int) {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        this.items = arrayOfNulls(maxPoolSize)
    }

    constructor() {
        this.items = arrayOfNulls(256)
    }

    open fun acquire(): Any? {
        if (size > 0) {
            val lastPooledIndex: Int = size - 1
            val instance = items[lastPooledIndex]
            // Clearing the slot means the pool holds no reference to an object it has already
            // handed out.
            items[lastPooledIndex] = null
            size--
            return instance
        }
        return null
    }

    open fun release(instance: PooledItem) {
        if (size < items.size) {
            items[size] = instance
            size++
        }
    }

    open fun releaseSafely(instance: Any): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }
}
