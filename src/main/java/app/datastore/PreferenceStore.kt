/*
 * Builds a file-backed preferences store and exposes it as dataStore, with updateData running an
 * edit through it. The constructor creates two StoreCallbacks, one for replacement data on
 * corruption and one producing migrations, and hands both to a StoreDelegate. If the delegate has
 * no instance yet, the store is built under the delegate's lock from storage, a migration init
 * task, the corruption handler and a scope, then wrapped twice in TaggedHolder and cached on the
 * delegate.
 */
package app.datastore

import android.content.Context

import callbacks.OneArgFunction

import coroutines.CoroutineHelpers
import coroutines.SupervisingJob

import delegates.StoreDelegate

import files.FileProducer

import paths.PathProducer

import schedulers.IoScheduler

import store.FileBackedStorage
import store.StoreImpl

import v4.CorruptionHandler

import web.holder.TaggedHolder

/**
 * Opens the preferences data store with the given name and applies updates to it.
 *
 * @param context The context to get the data store file from.
 * @param name The name of the data store.
 */
class PreferenceStore(
    context: Context,
    val name: String
) {
    val scopeLocal: ThreadLocal<Any?> = ThreadLocal<Any?>()
    val dataStore: TaggedHolder

    init {
        val produceNewData = StoreCallbacks(this, 0)
        val corruptionHandler = CorruptionHandler(produceNewData)

        val produceMigrations = StoreCallbacks(this, 1)

        val scope = CoroutineHelpers.scopeOf(IoScheduler.INSTANCE.plus(SupervisingJob()))
        val delegate = StoreDelegate(name, corruptionHandler, produceMigrations, scope)
        var store: TaggedHolder? = delegate.instance as TaggedHolder?
        if (store == null) {
            // The store is created only once per delegate.
            synchronized(delegate.lock) {
                // Checked again inside the lock so that a thread which lost the race reuses the
                // instance another thread stored instead of building a second store.
                if (delegate.instance == null) {
                    val applicationContext = context.applicationContext
                    // The migration callback is invoked once here with the application context,
                    // and its result must be a list or the cast throws.
                    val migrations = produceMigrations.invoke(applicationContext) as List<*>
                    val producePath = FileProducer(1, applicationContext, delegate)
                    val storage = FileBackedStorage(PathProducer(producePath, 1))
                    val initTasks = listOf(StoreTasks(migrations, null, 6))
                    val impl = StoreImpl(storage, initTasks, corruptionHandler, scope)
                    val wrapped = TaggedHolder(impl, 5)
                    // Two TaggedHolder layers wrap the store, and the outer one becomes dataStore.
                    delegate.instance = TaggedHolder(wrapped, 5)
                }
                store = delegate.instance as TaggedHolder
            }
        }
        dataStore = store!!
    }

    /**
     * Passes this store and the block to a StoreTasks task run through blockingRun, and returns
     * nothing to the caller.
     */
    fun updateData(block: OneArgFunction) {
        CoroutineHelpers.blockingRun(StoreTasks(this, block, null, 0))
    }
}
