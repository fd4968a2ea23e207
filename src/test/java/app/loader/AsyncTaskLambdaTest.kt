/*
 * Tests each numbered case of AsyncTaskLambda against real collaborators under Robolectric:
 * opening a camera, running blocks one at a time, sending query results to a sink, and putting,
 * merging, replacing and sync-preparing repository entries. The run helper casts the lambda to a
 * suspend function of one argument, so each test can call it with its own scope.
 */
package app.loader

import android.database.sqlite.SQLiteDatabase
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import app.common.ResultSink
import app.data.DataRepository
import app.data.DataSync
import app.data.StoreEntry
import app.data.StoreKey
import app.query.QueryOptions
import app.query.QueryService
import app.query.QueryTarget
import app.state.StoreState
import app.work.SerialExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AsyncTaskLambdaTest {
    /**
     * One key shared by the repository tests; each test builds a fresh repository, so no entries
     * carry over between tests.
     */
    private val key = StoreKey("user")

    private suspend fun AsyncTaskLambda.run(receiver: Any?) = (this as suspend (Any?) -> Any?)(receiver)

    @Test
    fun case0OpensTheCameraOrFails() = runBlocking {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        // Only camera "0" is registered with the shadow manager, so the open of "7" below fails
        // and gives OpenOutcome(null, null).
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The camera callbacks are posted to this handler's own started thread, apart from the
        // test thread.
        val request = OpenRequest(Handler(HandlerThread("camera").apply { start() }.looper))
        val opened = AsyncTaskLambda(DeviceOpener(manager), "0", request, null).run(this) as OpenOutcome
        assertNotNull(opened.device)
        assertNotNull(opened.session)
        assertEquals(OpenOutcome(null, null), AsyncTaskLambda(DeviceOpener(manager), "7", request, null).run(this))
        // Both outcomes log under the CXCP tag, in call order, with the id formatted as DeviceIds
        // does.
        assertEquals(listOf("Camera@0 opened successfully.", "Failed to open Camera@7!"), ShadowLog.getLogsForTag("CXCP").map { it.msg })
    }

    @Test
    fun case1RunsBlocksOneAtATime() = runBlocking {
        val executor = SerialExecutor()
        val events = mutableListOf<String>()
        val block: suspend CoroutineScope.() -> Unit = {
            events += "start"
            delay(20)
            events += "end"
        }
        // Two coroutines race on one executor. Without the lock, the 20 ms delay would let them
        // interleave as start, start, end, end, so the expected order shows that the second block
        // waits for the first to finish.
        List(2) { launch { AsyncTaskLambda(executor, block, null).run(this) } }.joinAll()
        assertEquals(listOf("start", "end", "start", "end"), events)
        // error() throws IllegalStateException, and the test expects it to come out of the call
        // unchanged.
        val failure = runCatching { AsyncTaskLambda(executor, { error("broken") }, null).run(this) }.exceptionOrNull()
        assertTrue(failure is IllegalStateException)
        // The lock must be free after a failure too; otherwise the next block would wait forever.
        assertFalse(executor.lock.isLocked)
    }

    @Test
    fun case2HandsRowsOrErrorLinesToTheSink() = runBlocking {
        val database = SQLiteDatabase.create(null)
        database.execSQL("CREATE TABLE notes (id INTEGER, title TEXT)")
        database.execSQL("INSERT INTO notes VALUES (1, 'a'), (2, 'b'), (3, 'c')")
        val lines = mutableListOf<List<Any?>>()
        val sink = ResultSink { lines += it }
        // Only ids 1 and 2 pass "id < ?" with "3", so two lines arrive, each the string form of a
        // row map.
        AsyncTaskLambda(QueryService(), QueryTarget(database, "notes"), QueryOptions("id < ?", arrayOf("3")), sink, null, 2).run(this)
        // A missing table makes the query throw SQLiteException; the sink then gets three lines,
        // the first of them the exception's simple class name.
        AsyncTaskLambda(QueryService(), QueryTarget(database, "missing"), QueryOptions(null, null), sink, null, 2).run(this)
        assertEquals(listOf("{id=1, title=a}", "{id=2, title=b}"), lines[0])
        assertEquals(3, lines[1].size)
        assertEquals("SQLiteException", lines[1][0])
    }

    @Test
    fun case3PutsAllValues() = runBlocking {
        val repository = DataRepository(this)
        // The entry returned must equal the one the map now holds for the key.
        val entry = AsyncTaskLambda(repository, null, mapOf("a" to 1), key, StoreState(1), 3).run(this)
        assertEquals(StoreEntry(mapOf("a" to 1), StoreState(1)), entry)
        assertEquals(entry, repository.entries[key])
    }

    @Test
    fun case4MergesValues() = runBlocking {
        val repository = DataRepository(this)
        AsyncTaskLambda(repository, null, mapOf("a" to 1, "b" to 1), key, StoreState(1), 3).run(this)
        // The second write keeps a=1 from the first, replaces b=1 with b=2, and takes the new
        // state.
        val entry = AsyncTaskLambda(repository, null, mapOf("b" to 2), key, StoreState(2), 4).run(this)
        assertEquals(StoreEntry(mapOf("a" to 1, "b" to 2), StoreState(2)), entry)
        assertEquals(entry, repository.entries[key])
    }

    @Test
    fun case5ReplacesEntries() = runBlocking {
        val repository = DataRepository(this)
        val other = StoreKey("other")
        // The lists match by index: key gets the first map with StoreState(3), and other gets the
        // second with StoreState(4).
        val entries = AsyncTaskLambda(repository, null, listOf(key, other), listOf(mapOf("a" to 1), mapOf("b" to 2)), listOf(StoreState(3), StoreState(4)), 5).run(this)
        val expected = mapOf(key to StoreEntry(mapOf("a" to 1), StoreState(3)), other to StoreEntry(mapOf("b" to 2), StoreState(4)))
        assertEquals(expected.values.toList(), entries)
        // Comparing the whole map shows these two keys are the only ones written.
        assertEquals(expected, repository.entries)
    }

    @Test
    fun case6PreparesTheSync() = runBlocking {
        val sync = DataSync(DataRepository(this))
        // The asserts below expect the key to be pending and its values merged into the repository
        // by the time the call returns Unit.
        assertEquals(Unit, AsyncTaskLambda(sync, key, mapOf("a" to 1), StoreState(1), null, 6).run(this))
        assertEquals(setOf(key), sync.pending)
        assertEquals(mapOf("a" to 1), sync.repository.entries[key]!!.values)
    }
}
