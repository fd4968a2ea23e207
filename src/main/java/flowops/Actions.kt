/*
 * Suspending callbacks for the start and the completion of a flow; the completion action also gets
 * the cause, which may be null.
 */
package flowops

import flow.Stream
import flow.StreamCollector

fun interface CompletionAction {
    suspend fun run(collector: StreamCollector, cause: Throwable?)
}

fun interface StartAction {
    suspend fun run(collector: StreamCollector)
}

// A source a caller collects from.
interface SourceFlow : Stream
