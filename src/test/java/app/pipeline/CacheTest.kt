/*
 * Tests StreamHelper's cache roles: hashing a CacheKey into a hex SHA-256 string, releasing pooled
 * per-key write locks, failing tracked pending results and task sources, and dropping a finished
 * source from its tracker. Each test reads the helper's state and holder fields through casts that
 * fit only the integer it built the helper with.
 */
package app.pipeline

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import diskcache.WriteLock
import errors.StatusException
import java.security.MessageDigest
import keys.CacheKey
import locking.LockPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.TaskSource

/**
 * Needed because state and holder are cast to generic maps whose type arguments cannot be checked
 * at run time.
 */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class CacheTest {
    @Test
    fun digestKeyIsTheHexSha256ComputedOnce() {
        var fed = 0
        val key = CacheKey { fed++; it.update("photo.jpg".toByteArray()) }
        val expected = MessageDigest.getInstance("SHA-256").digest("photo.jpg".toByteArray()).joinToString("") { "%02x".format(it) }
        val helper = StreamHelper(8)
        assertEquals(expected, helper.computeDigestKey(key))
        assertEquals(expected, helper.computeDigestKey(key))
        // Both calls give the same lowercase hex string, yet the key fed the digest only once, so
        // the second call reuses the first result.
        assertEquals(1, fed)
    }

    @Test
    fun releaseLockPoolsTheLockAfterTheLastRelease() {
        val helper = StreamHelper(7)
        val locks = helper.state as HashMap<String, WriteLock>
        // With an interest count of 2 and the lock held twice, the first release leaves it locked.
        // The second release unlocks it, removes key k and puts the lock into the pool's queue.
        val held = WriteLock().apply { interestedThreads = 2; lock.lock(); lock.lock() }
        locks["k"] = held
        helper.releaseLock("k")
        assertTrue(held.lock.isLocked)
        helper.releaseLock("k")
        assertFalse(held.lock.isLocked)
        assertFalse(locks.containsKey("k"))
        assertSame(held, (helper.holder as LockPool).queue.single())
        locks["idle"] = WriteLock()
        // A fresh WriteLock that was never locked must make releaseLock throw.
        assertThrows(IllegalStateException::class.java) { helper.releaseLock("idle") }
    }

    @Test
    fun failPendingResultsFailsFlaggedEntriesOrAll() {
        val tracker = StreamHelper(10)
        val flagged = BasePendingResult<Any>()
        val other = BasePendingResult<Any>()
        val flaggedSource = TaskSource()
        val otherSource = TaskSource()
        (tracker.state as MutableMap<Any, Boolean>).putAll(mapOf(flagged to true, other to false))
        (tracker.holder as MutableMap<Any, Boolean>).putAll(mapOf(flaggedSource to true, otherSource to false))
        val status = Status(8, "gone")
        // With false, only entries mapped to true fail. The flagged result takes the status, and
        // the flagged source's task fails with a StatusException that carries it.
        tracker.failPendingResults(false, status)
        assertSame(status, flagged.status)
        assertNull(other.status)
        assertSame(status, (flaggedSource.task.error as StatusException).status)
        assertFalse(otherSource.task.isComplete)
        // With true, the entries mapped to false fail as well.
        tracker.failPendingResults(true, status)
        assertSame(status, other.status)
        assertTrue(otherSource.task.isComplete)
    }

    @Test
    fun aFinishedTaskSourceLeavesTheTracker() {
        val tracker = StreamHelper(10)
        val sources = tracker.holder as MutableMap<Any, Boolean>
        val source = TaskSource()
        sources[source] = true
        // The helper is the task's completion listener. Failing the task must remove the source
        // from the tracker's holder map.
        source.task.addOnCompleteListener(StreamHelper(source, tracker, 11, true))
        source.trySetError(Exception())
        assertTrue(sources.isEmpty())
    }
}
