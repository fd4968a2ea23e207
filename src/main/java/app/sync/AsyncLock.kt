/*
 * Names a coroutine Mutex as the async lock; Mutex.unlock throws IllegalStateException when the
 * lock isn't held.
 */
package app.sync

import kotlinx.coroutines.sync.Mutex

typealias AsyncLock = Mutex

object AsyncLocks {
    fun release(lock: AsyncLock) = lock.unlock()
}
