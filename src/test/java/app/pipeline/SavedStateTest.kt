/*
 * Tests StreamHelper wrapped around a saved-state registry: saving providers under one bundle key,
 * restoring state and consuming it once, finding the handles provider, and enabling auto
 * recreation. The owner's lifecycle state is fixed and it ignores observers, so each registry
 * keeps the state it was built with.
 */
package app.pipeline

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registry.RecreatorProvider
import registry.RegistryOwner
import registry.StateProvider
import savedstate.RegistryImpl

@RunWith(RobolectricTestRunner::class)
class SavedStateTest {
    private val key = "androidx.lifecycle.BundlableSavedStateRegistry.key"
    /**
     * Built in the CREATED state, which performRestore accepts. A STARTED owner makes it throw.
     */
    private val registry = RegistryImpl(owner(Lifecycle.State.CREATED))
    private val helper = StreamHelper(registry, 0)

    private fun owner(state: Lifecycle.State) = object : RegistryOwner {
        override val lifecycle = object : Lifecycle() {
            override val currentState = state
            override fun addObserver(observer: LifecycleObserver) {}
            override fun removeObserver(observer: LifecycleObserver) {}
        }
    }

    private fun bundle(value: String) = Bundle().apply { putString("value", value) }

    @Test
    fun providersAreSavedUnderTheRegistryKey() {
        val out = Bundle()
        helper.saveState(out)
        // With no providers, saving leaves the bundle empty instead of adding an empty entry under
        // the key.
        assertTrue(out.isEmpty)
        helper.registerSavedStateProvider("a") { bundle("1") }
        // A second provider under the same key is rejected.
        assertThrows(IllegalArgumentException::class.java) { helper.registerSavedStateProvider("a") { bundle("2") } }
        helper.saveState(out)
        assertEquals("1", out.getBundle(key)!!.getBundle("a")!!.getString("value"))
    }

    @Test
    fun restoredStateIsConsumedOnceAfterOneRestore() {
        // Consuming before any restore must throw.
        assertThrows(IllegalStateException::class.java) { helper.consumeRestoredStateForKey("a") }
        val saved = Bundle().apply { putBundle(key, Bundle().apply { putBundle("a", bundle("1")) }) }
        helper.performRestore(saved)
        assertEquals("1", helper.consumeRestoredStateForKey("a")!!.getString("value"))
        // Each key's restored bundle is handed out once, and a second consume gives null.
        assertNull(helper.consumeRestoredStateForKey("a"))
        // A registry may be restored only once.
        assertThrows(IllegalStateException::class.java) { helper.performRestore(saved) }
        assertThrows(IllegalStateException::class.java) { StreamHelper(RegistryImpl(owner(Lifecycle.State.STARTED)), 0).performRestore(saved) }
    }

    @Test
    fun findsTheSavedStateHandlesProvider() {
        val provider = StateProvider { bundle("handles") }
        helper.registerSavedStateProvider("other") { bundle("other") }
        helper.registerSavedStateProvider("androidx.lifecycle.internal.SavedStateHandlesProvider", provider)
        assertSame(provider, helper.findSavedStateHandlesProvider())
    }

    @Test
    fun autoRecreateRegistersTheRecreator() {
        helper.enableAutoRecreate()
        // Auto recreation registers a provider under the recreator key, and its saved list names a
        // single class.
        val saved = registry.providers[RecreatorProvider.KEY]!!.saveState()
        assertEquals(listOf("androidx.lifecycle.j"), saved.getStringArrayList(RecreatorProvider.CLASSES))
        // Once saving is no longer allowed, enabling auto recreation must throw.
        registry.allowingSavingState = false
        assertThrows(IllegalStateException::class.java) { helper.enableAutoRecreate() }
    }
}
