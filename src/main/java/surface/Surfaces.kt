/*
 * Models output surfaces and the processor that takes them. A DefaultProcessor runs submitted
 * tasks one at a time, in submit order, on its own thread. After release the executor shuts down:
 * tasks already queued still run, while later submits are rejected and run their onRejected
 * fallback on the caller's thread instead. outputs is a copy-on-write list, so readers can iterate
 * it while tasks add to it.
 */
package surface

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

// Target bits of an output: 1 preview, 2 video capture, 4 image capture.
class OutputConfig(val targets: Int)

// An output surface handed to a processor; it is closed when no processor takes it.
class OutputSurface {
    @Volatile
    var closed = false
        private set

    fun close() {
        closed = true
    }
}

typealias ProcessorRef = core.ProcessorHolder

// A surface processor working on its own single thread; it keeps the outputs it was given.
open class DefaultProcessor {
    val released = AtomicBoolean()
    val outputs: MutableList<OutputSurface> = CopyOnWriteArrayList()
    private val executor = Executors.newSingleThreadExecutor()

    // onRejected runs instead of the task once the thread takes no more work.
    fun submit(task: Runnable, onRejected: Runnable) {
        try {
            executor.execute(task)
        } catch (e: RejectedExecutionException) {
            // For example, an OutputAction submitted after release never runs, and a CloseAction
            // passed as onRejected closes the surface at once.
            onRejected.run()
        }
    }

    fun release() {
        released.set(true)
        executor.shutdown()
    }
}
