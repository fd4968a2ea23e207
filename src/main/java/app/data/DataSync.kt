/*
 * Marks a key as pending, then merges the values into its entry through the repository's store and
 * returns that merge's Deferred. The key joins pending before the write has even started, and
 * nothing here removes it again.
 */
package app.data

import app.state.StoreState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred

// Syncs a repository's entries; prepared keys stay pending for the sync.
class DataSync(val repository: DataRepository) {
    val pending: MutableSet<StoreKey> = ConcurrentHashMap.newKeySet()

    companion object {
        fun prepare(sync: DataSync, key: StoreKey, values: Map<*, *>, state: StoreState): Deferred<StoreEntry> {
            sync.pending.add(key)
            return DataRepository.storeOf(sync.repository).mergeAsync(values, key, state)
        }
    }
}
