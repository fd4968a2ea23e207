/*
 * A one-way readiness flag: ensureReady sets it, repeat calls change nothing, and @Volatile makes
 * the write visible to other threads.
 */
package app.pipeline

// One-time setup the pooled helpers wait for.
object Initializer {
    @Volatile
    var ready = false
        private set

    fun ensureReady() {
        ready = true
    }
}
