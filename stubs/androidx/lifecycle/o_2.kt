// Stand-in for AndroidX's minified lifecycle state enum, which no registry serves under this name.
package androidx.lifecycle

enum class o_2 {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

    // At least the given state.
    fun a(state: o_2): Boolean = this >= state
}
