/*
 * Holds mutable timeline inputs and publishes them as an immutable Timeline snapshot. Changes to
 * the fields reach readers only after refreshTimeline; until the first refresh, timeline is null.
 * Listener gives a period a handle back to its source.
 */
package rtsp

import mediautil.MediaUtil

// An RTSP media source; refreshTimeline publishes its values as the current timeline.
class RtspSource {
    /**
     * Starts unset and as a placeholder, so a timeline published before any real values arrive
     * says exactly that.
     */
    var durationUs = MediaUtil.TIME_UNSET
    var seekable = false
    var live = false
    var placeholder = true

    @Volatile
    var timeline: Timeline? = null
        private set

    fun refreshTimeline() {
        timeline = Timeline(durationUs, seekable, live, placeholder)
    }

    data class Timeline(val durationUs: Long, val seekable: Boolean, val live: Boolean, val placeholder: Boolean)

    // What the source's period reports to.
    inner class Listener {
        val source get() = this@RtspSource
    }
}
