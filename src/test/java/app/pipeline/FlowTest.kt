/*
 * Tests StreamHelper as a flow stage built from an upstream and an action, with an integer
 * choosing how the action is applied. Each test collects the resulting Stream into a list and
 * checks both the values and which exceptions escape.
 */
package app.pipeline

import base.CatchAction
import core.CollectAction
import flow.Stream
import flow.StreamCollector
import flowinternal.AbortException
import flowinternal.ChannelTarget
import flowops.CompletionAction
import flowops.StartAction
import functions.Transform
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import upstream.UpstreamFlow

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    /**
     * A single instance, so tests can check by identity that this exact exception escapes or
     * reaches a handler.
     */
    private val boom = IOException("boom")

    /**
     * Emits the given values in order, then throws the error if one was given, so the values reach
     * the collector before the failure.
     */
    private fun upstream(vararg values: Any?, error: Throwable? = null) = object : UpstreamFlow {
        override suspend fun collect(collector: StreamCollector) {
            values.forEach { collector.emit(it) }
            if (error != null) throw error
        }
    }

    // An upstream joined as the program joins it: through a helper of the forwarding kind.
    private fun source(vararg values: Any?, error: Throwable? = null) =
        StreamHelper(upstream(*values, error = error), ChannelTarget(Channel(Channel.UNLIMITED)), 0, true)

    private suspend fun Stream.values() = mutableListOf<Any?>().also { list -> collect { list += it } }

    @Test
    fun kind16RunsTheCompletionActionAfterValuesOrWithTheError() = runBlocking {
        val seen = mutableListOf<Any?>()
        val action = CompletionAction { _, cause -> seen += "done $cause" }
        StreamHelper(upstream(1, 2), action, 16, true).collect { seen += it }
        assertEquals(listOf(1, 2, "done null"), seen)
        // The error escapes collection unchanged, and the action runs with it as the cause.
        assertSame(boom, runCatching { StreamHelper(upstream(3, error = boom), action, 16, true).values() }.exceptionOrNull())
        assertEquals("done $boom", seen.last())
    }

    @Test
    fun kind17EmitsTheStartValuesFirst() = runBlocking {
        assertEquals(listOf(0, 1, 2), StreamHelper(StartAction { it.emit(0) }, upstream(1, 2), 17, true).values())
    }

    @Test
    fun kind18HandsOnlyUpstreamErrorsToTheHandler() = runBlocking {
        val errors = mutableListOf<Throwable>()
        val handler = CatchAction { _, error -> errors += error }
        assertEquals(listOf(1, 2), StreamHelper(source(1, 2, error = boom), handler, 18, true).values())
        assertEquals(listOf(boom), errors)
        val downstream = IllegalStateException()
        // An exception thrown by the downstream collector escapes and is not given to the handler,
        // whose list still holds only boom.
        assertSame(downstream, runCatching { StreamHelper(source(1), handler, 18, true).collect { throw downstream } }.exceptionOrNull())
        assertEquals(listOf(boom), errors)
    }

    @Test
    fun kind19PassesValuesThroughTheTransform() = runBlocking {
        // For 1, 2, 3: 1 emits 10 and returns true, and 2 emits 20 and returns false, which ends
        // collection. So 3 is never transformed.
        val transform = Transform { collector, value -> collector.emit(value as Int * 10); value < 2 }
        assertEquals(listOf(10, 20), StreamHelper(upstream(1, 2, 3), transform).values())
    }

    @Test
    fun kind20StopsQuietlyAtTheFirstRefusedValue() = runBlocking {
        // 1 and 2 pass the predicate. 3 is refused, which ends collection without an error, so the
        // trailing 1 is never emitted.
        assertEquals(listOf(1, 2), StreamHelper(source(1, 2, 3, 1), CollectAction { (it as Int) < 3 }, 20, true).values())
        // An AbortException built on an unrelated object and thrown downstream must escape rather
        // than end collection quietly.
        val foreign = AbortException(Any())
        assertSame(foreign, runCatching { StreamHelper(source(1), CollectAction { true }, 20, true).collect { throw foreign } }.exceptionOrNull())
    }

    @Test
    fun otherKindsForwardValuesAndSendThemToTheChannel() = runBlocking {
        // Unlimited capacity, so the helper's sends never suspend. Closing the channel afterwards
        // lets toList finish.
        val channel = Channel<Any?>(Channel.UNLIMITED)
        assertEquals(listOf(1, 2), StreamHelper(upstream(1, 2), ChannelTarget(channel), 0, true).values())
        channel.close()
        assertEquals(listOf(1, 2), channel.toList())
    }
}
