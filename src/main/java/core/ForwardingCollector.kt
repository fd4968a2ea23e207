/*
 * Wraps a downstream collector in one of two behaviours, chosen by kind. Kind 2 must be built with
 * the action constructor; any other kind needs the target constructor, or the !! on the missing
 * part throws NullPointerException at the first emit. With a target, send suspends while the
 * channel has no room.
 */
package core

import flow.StreamCollector
import flowinternal.AbortException
import flowinternal.ChannelTarget

fun interface CollectAction {
    suspend fun accept(value: Any?): Boolean
}

/**
 * Kind 2 emits while the action accepts the value and aborts at the first it refuses; kind 4
 * passes each value to the downstream collector and sends it to the target.
 */
class ForwardingCollector private constructor(val kind: Int, private val action: CollectAction?, private val downstream: StreamCollector, private val target: ChannelTarget?) : StreamCollector {
    constructor(kind: Int, action: CollectAction, downstream: StreamCollector) : this(kind, action, downstream, null)

    constructor(kind: Int, downstream: StreamCollector, target: ChannelTarget) : this(kind, null, downstream, target)

    override suspend fun emit(value: Any?) {
        when (kind) {
            // The abort carries this instance as its owner, so whoever catches it can check that
            // this collector raised it.
            2 -> if (action!!.accept(value)) downstream.emit(value) else throw AbortException(this)

            else -> {
                // Downstream comes first: when it throws, the value is never sent to the channel.
                downstream.emit(value)
                target!!.channel.send(value)
            }
        }
    }
}
