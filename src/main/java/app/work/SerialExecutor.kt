/*
 * Owns the mutex that keeps its blocks one at a time; each executor has its own lock.
 */
package app.work

import app.sync.AsyncLock
import kotlinx.coroutines.sync.Mutex

// Runs blocks one at a time: each holds the lock while it runs.
class SerialExecutor {
    val lock: AsyncLock = Mutex()
}
