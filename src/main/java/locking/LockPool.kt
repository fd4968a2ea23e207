/*
 * Holds idle WriteLocks in a FIFO queue backed by ArrayDeque, which rejects null elements.
 */
package locking

import diskcache.WriteLock
import java.util.ArrayDeque
import java.util.Queue

// Idle write locks kept for reuse.
class LockPool(val kind: Int) {
    val queue: Queue<WriteLock> = ArrayDeque()
}
