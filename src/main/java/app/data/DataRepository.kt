/*
 * Keeps store entries in a concurrent map and writes them through a DataStore that the repository
 * owns and hands out only through storeOf. Every write runs as an async job on the repository's
 * scope and returns a Deferred whose entry is already in the map when it completes. Put replaces a
 * key's values, merge overlays new values on the old ones, and replace writes several keys in one
 * job.
 */
package app.data

import app.state.StoreState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Entries by key; its store writes them on the repository's scope.
class DataRepository(val scope: CoroutineScope) {
    val entries = ConcurrentHashMap<StoreKey, StoreEntry>()
    private val store = DataStore(this)

    companion object {
        fun storeOf(repository: DataRepository): DataStore = repository.store
    }
}

data class StoreKey(val name: String)

// An entry keeps the state it was written with.
data class StoreEntry(val values: Map<Any?, Any?>, val state: StoreState)

class DataStore(private val repository: DataRepository) {
    /**
     * The values are copied into a new map, so later changes to the caller's map don't reach the
     * entry; any earlier entry for the key is replaced whole.
     */
    fun putAllAsync(values: Map<*, *>, key: StoreKey, state: StoreState): Deferred<StoreEntry> =
        write(key) { StoreEntry(LinkedHashMap<Any?, Any?>(values), state) }

    // The values are added to those the key's entry holds.
    fun mergeAsync(values: Map<*, *>, key: StoreKey, state: StoreState): Deferred<StoreEntry> =
        write(key) { StoreEntry(LinkedHashMap<Any?, Any?>(it?.values.orEmpty()).apply { putAll(values) }, state) }

    // keys[i] gets values[i], written with states[i].
    fun replaceAsync(keys: List<*>, values: List<*>, states: List<*>): Deferred<List<StoreEntry>> = repository.scope.async {
        // values and states need at least as many items as keys, and items of the wrong type fail
        // the casts; each entry is in the map as soon as it is built, before the next one is
        // built.
        keys.indices.map { i ->
            StoreEntry(LinkedHashMap<Any?, Any?>(values[i] as Map<*, *>), states[i] as StoreState).also { repository.entries[keys[i] as StoreKey] = it }
        }
    }

    /**
     * compute passes the key's current entry, or null if there is none, to the builder and stores
     * its result atomically for that key; for example, merging {b=2} into {a=1, b=1} yields {a=1,
     * b=2}.
     */
    private fun write(key: StoreKey, entry: (StoreEntry?) -> StoreEntry) =
        repository.scope.async { repository.entries.compute(key) { _, old -> entry(old) }!! }
}
