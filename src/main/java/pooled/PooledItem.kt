/*
 * An object that can be kept in an ObjectPool.
 */
package pooled

interface PooledItem
