/*
 * Runs three small scenarios under Robolectric and prints their results. A query for fruit priced
 * above 2 sends its rows to a printing sink, a cache key digest is computed for one path, and a
 * stream of 1 to 5 passes through a transform that multiplies each value by ten.
 */
package app

import android.database.sqlite.SQLiteDatabase
import app.common.ResultSink
import app.loader.AsyncTaskLambda
import app.pipeline.StreamHelper
import app.query.QueryOptions
import app.query.QueryService
import app.query.QueryTarget
import flow.StreamCollector
import flowops.SourceFlow
import functions.Transform
import keys.CacheKey
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Builds a few of the library's classes as a caller would and prints what comes back:
// mvn -B test -Dtest=Example
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val database = SQLiteDatabase.create(null)
        database.execSQL("CREATE TABLE fruit (name TEXT, price INTEGER)")
        database.execSQL("INSERT INTO fruit VALUES ('apple', 3), ('pear', 5), ('plum', 1)")
        val sink = ResultSink { lines -> lines.forEach { println("row: $it") } }
        // "2" is bound as an argument and compared with an INTEGER column, so apple at 3 and pear
        // at 5 match while plum at 1 does not; the cast below lets the test call the query with
        // its scope.
        val query = AsyncTaskLambda(QueryService(), QueryTarget(database, "fruit"), QueryOptions("price > ?", arrayOf("2")), sink, null, 2)
        (query as suspend (Any?) -> Any?)(this)
        database.close()

        println("cache key: " + StreamHelper(8).computeDigestKey(CacheKey { it.update("fruit/apple.png".toByteArray()) }))

        val numbers = object : SourceFlow {
            override suspend fun collect(collector: StreamCollector) = (1..5).forEach { collector.emit(it) }
        }
        val tens = mutableListOf<Any?>()
        // value < 3 is false at 3, after 30 has been emitted, so the list ends as [10, 20, 30] and
        // 4 and 5 are dropped.
        StreamHelper(numbers, Transform { collector, value -> collector.emit((value as Int) * 10); value < 3 }).collect { tens += it }
        println("transformed until 3: $tens")
    }
}
