/*
 * Throws CancellationException when the context's job is no longer active; a context without a job
 * passes.
 */
package jobs

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

object Jobs {
    fun ensureActive(context: CoroutineContext) = context.ensureActive()
}
