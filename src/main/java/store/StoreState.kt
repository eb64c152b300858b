/*
 * The states of a store's data. A loaded state replaces another only with a higher version.
 */
package store

abstract class StoreState(@JvmField val version: Int)

class InitialState private constructor() : StoreState(-1) {
    companion object {
        @JvmField
        val INSTANCE = InitialState()
    }
}

class LoadedState(@JvmField val value: Any?, version: Int) : StoreState(version)

/** Reading failed; the next read tries again. */
class FailedState(@JvmField val error: Throwable, version: Int) : StoreState(version)

/** The store is closed for good. */
class TerminalState(@JvmField val error: Throwable) : StoreState(Int.MAX_VALUE)
