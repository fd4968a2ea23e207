/*
 * A suspendable handler that gets the collector together with the error a flow ended with.
 */
package base

import flow.StreamCollector

fun interface CatchAction {
    suspend fun handle(collector: StreamCollector, error: Throwable)
}
