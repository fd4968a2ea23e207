/*
 * Has one suspend method, so a lambda can be a Transform, as Example does.
 */
package functions

import flow.StreamCollector

// Emits what a value turns into; returns false once no more values are wanted.
fun interface Transform {
    suspend fun apply(collector: StreamCollector, value: Any?): Boolean
}
