/*
 * Holds a registry's state: its providers by key in insertion order, the restored bundle and its
 * flags. attached can only become true, and only through performAttach.
 */
package savedstate

import android.os.Bundle
import concurrency.SyncLock
import registry.RegistryOwner
import registry.StateProvider

// The state of a saved-state registry; StreamHelper(registryImpl, kind) carries out its work.
class RegistryImpl(val owner: RegistryOwner) {
    var attached = false
        private set
    var restored = false
    var restoredState: Bundle? = null
    val lock = SyncLock()
    /**
     * LinkedHashMap keeps providers in the order they were registered.
     */
    val providers = LinkedHashMap<String, StateProvider>()

    // True until the owner's state is saved.
    var allowingSavingState = true

    fun performAttach() {
        attached = true
    }
}
