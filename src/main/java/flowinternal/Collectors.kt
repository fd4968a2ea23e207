/*
 * Collector wrappers for flow code. ContextCollector forwards values until release and then fails
 * any later emit with IllegalStateException. TransformCollector feeds each value to a transform
 * and, once the transform returns false, sets the shared flag so that later values never reach it.
 * AbortException is a CancellationException, so coroutines treat an abort as cancellation rather
 * than failure.
 */
package flowinternal

import flow.StreamCollector
import functions.Transform
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.SendChannel
import refs.Flag

// Forwards emits made in context until release(), then refuses them.
class ContextCollector(private val collector: StreamCollector, val context: CoroutineContext) : StreamCollector {
    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector is used after its action ended" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}

// Passes values through the transform until it asks to stop; the flag then drops the rest.
class TransformCollector(private val flag: Flag, private val collector: StreamCollector, private val transform: Transform) : StreamCollector {
    override suspend fun emit(value: Any?) {
        // For example, with a transform that returns false at 3, the values 1, 2 and 3 go through;
        // the upstream still produces 4 and 5, but they are dropped here.
        if (!flag.value && !transform.apply(collector, value)) flag.value = true
    }
}

// Ends a collection early; owner is the collector that threw it.
class AbortException(val owner: Any) : CancellationException("Flow was aborted")

class ChannelTarget(val channel: SendChannel<Any?>)
