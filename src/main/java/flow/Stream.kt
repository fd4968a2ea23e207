/*
 * Defines a minimal suspendable stream and its collector, plus helpers for ending one. catchErrors
 * wraps the collector so it can tell apart an error thrown by the upstream, which it returns, from
 * the collector's own error, which it rethrows. runSafely runs a completion action and keeps the
 * upstream cause as the error thrown when both fail; an action that finishes normally returns
 * normally even when cause is set.
 */
package flow

import flowops.CompletionAction

interface Stream {
    suspend fun collect(collector: StreamCollector)
}

fun interface StreamCollector {
    suspend fun emit(value: Any?)
}

// The collector a completion action gets after an upstream error: any emit throws that error.
class ThrowingSink(private val e: Throwable) : StreamCollector {
    override suspend fun emit(value: Any?) = throw e
}

object FlowOps {
    // A failure of the action itself is added to cause as suppressed, and cause is thrown.
    suspend fun runSafely(sink: StreamCollector, action: CompletionAction, cause: Throwable?) {
        try {
            action.run(sink, cause)
        } catch (e: Throwable) {
            // Without the identity check, an action that rethrows cause itself would make cause
            // suppress itself, which Throwable.addSuppressed rejects with an exception.
            if (cause != null && cause !== e) cause.addSuppressed(e)
            throw cause ?: e
        }
    }

    // Returns the upstream's error, or null; an error thrown by the collector itself goes on up.
    suspend fun catchErrors(upstream: Stream, collector: StreamCollector): Throwable? {
        var downstream: Throwable? = null
        try {
            upstream.collect {
                try {
                    collector.emit(it)
                } catch (e: Throwable) {
                    downstream = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            // The two are told apart by identity, not by type: only the very object the wrapper
            // recorded counts as the collector's error.
            if (e === downstream) throw e
            return e
        }
        return null
    }
}
