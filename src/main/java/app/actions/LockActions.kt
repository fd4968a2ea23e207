/*
 * Keeps one reusable suspend lambda that acquires the lock it is called on, suspending until the
 * lock is free.
 */
package app.actions

import app.sync.AsyncLock

object LockActions {
    val ACQUIRE: suspend AsyncLock.() -> Unit = { lock() }
}
