/*
 * Tests StreamHelper's RTSP roles against a client, period and source that share the main-looper
 * handler. describe builds an SDP with an optional range attribute and one media description per
 * encoding, then feeds it through a helper wrapping the client, so that the period's loaders and
 * the source's timeline can be checked.
 */
package app.pipeline

import android.net.Uri
import android.os.Handler
import android.os.Looper
import immutable.Lists
import java.io.StringWriter
import mediautil.MediaUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rtsp.ChannelFactory
import rtsp.MediaDescription
import rtsp.MediaPeriod
import rtsp.ResponseInfo
import rtsp.RtspSource
import rtsp.SessionClient
import rtsp.SessionDescription
import source.SampleBuffer

@RunWith(RobolectricTestRunner::class)
class RtspTest {
    private val source = RtspSource()
    private val period = MediaPeriod(source.Listener(), ChannelFactory(), Handler(Looper.getMainLooper()))
    private val connection = StringWriter()
    /**
     * Requests the client writes land in this StringWriter, so tests can read them back as text.
     */
    private val client = SessionClient(period, Uri.parse("rtsp://localhost/stream"), connection)

    private fun describe(range: String?, vararg encodings: String) {
        val descriptions = Array<Any?>(encodings.size) { MediaDescription(MediaDescription.RtpMap(encodings[it])) }
        val sdp = SessionDescription(listOfNotNull(range?.let { "range" to it }).toMap(), Lists.fromArray(descriptions, descriptions.size))
        StreamHelper(client).onDescribeResponse(StreamHelper(ResponseInfo(200), sdp, 0, true))
    }

    @Test
    fun describeStartsALoaderPerPlayableTrackAndSetsTheTimeline() {
        describe("npt=0-60", "H264", "mpeg4-generic", "JPEG", "OPUS", "PCMU", "VP8")
        val loadables = period.loaderWrappers.map { it.loadInfo.loadable }
        // Six encodings give five loaders. JPEG is the one left out, since a JPEG-only description
        // fails with no playable track.
        assertEquals(5, loadables.size)
        // Polls up to 500 times at 10 ms intervals, about 5 s in all, because the loaders'
        // channels may be set after describe returns.
        repeat(500) { if (loadables.any { it.channel == null }) Thread.sleep(10) }
        assertTrue(loadables.all { it.channel != null })
        // npt=0-60 spans 60 seconds, so the duration is 60,000,000 microseconds.
        assertEquals(RtspSource.Timeline(60_000_000, true, false, false), source.timeline)
        assertTrue(client.hasReceivedTracks)
    }

    @Test
    fun anOpenRangeIsLive() {
        describe("npt=now-", "H265")
        // A range that starts at now and is left open has no duration, and its flags differ from
        // those of the bounded case.
        assertEquals(RtspSource.Timeline(MediaUtil.TIME_UNSET, false, true, false), source.timeline)
    }

    @Test
    fun describeFailsOnABadRangeOrNoPlayableTrack() {
        describe("npt=soon", "H264")
        assertEquals("SDP format error.", period.failure!!.message)
        describe(null, "JPEG")
        assertEquals("No playable track.", period.failure!!.message)
        // Neither failure may set a timeline.
        assertEquals(null, source.timeline)
    }

    @Test
    fun resumeStartsPlaybackAtThePendingSeek() {
        client.sessionState = 2
        client.pendingSeekPositionUs = 5_000_000
        StreamHelper(client).onResumeRequested()
        assertEquals(1, client.sessionState)
        // A pending seek of 5,000,000 us is written as npt=5.000- in the request, and the pending
        // seek is then cleared.
        assertTrue(connection.toString().contains("Range: npt=5.000-"))
        assertEquals(MediaUtil.TIME_UNSET, client.pendingSeekPositionUs)
        // With the state now 1, a second resume must throw.
        assertThrows(IllegalStateException::class.java) { StreamHelper(client).onResumeRequested() }
    }

    @Test
    fun postUpdatePreparesThePeriodOnItsHandler() {
        StreamHelper(null, period, 0, true).postUpdate()
        assertFalse(period.prepared)
        // postUpdate only posts to the period's handler. The period becomes prepared once the
        // paused main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(period.prepared)
    }

    @Test
    fun everyTrackIsTheSampleBuffer() {
        val buffer = SampleBuffer()
        assertSame(buffer, StreamHelper(buffer, null, 0, true).track(3, 1))
    }
}
