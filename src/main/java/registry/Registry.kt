/*
 * Defines the saved-state contracts and a provider that records class names to recreate. Creating
 * a RecreatorProvider registers it at once under KEY. Each saveState copies the names in insertion
 * order into a string list under CLASSES, so names added later don't change a bundle already
 * saved.
 */
package registry

import android.os.Bundle
import app.pipeline.StreamHelper
import pairs.KeyValue
import support.BundleFactory

fun interface StateProvider {
    fun saveState(): Bundle
}

interface RegistryOwner : androidx.lifecycle.LifecycleOwner

// Registers itself with the registry helper and saves the names of the classes to recreate.
class RecreatorProvider(helper: StreamHelper) : StateProvider {
    val classes = LinkedHashSet<String>()

    init {
        helper.registerSavedStateProvider(KEY, this)
    }

    override fun saveState(): Bundle = BundleFactory.create(KeyValue(CLASSES, ArrayList(classes)))

    companion object {
        const val KEY = "androidx.savedstate.Restarter"
        const val CLASSES = "classes_to_restore"
    }
}
