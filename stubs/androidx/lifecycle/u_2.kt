// Stand-in for AndroidX's minified lifecycle owner, which no registry serves under this name.
package androidx.lifecycle

interface u_2 {
    // The owner's lifecycle.
    fun k(): OwnerLifecycle
}

// Stand-in for the lifecycle u_2.k() returns: c is its current state.
class OwnerLifecycle(@JvmField var c: o_2)
