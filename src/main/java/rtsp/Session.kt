/*
 * Describes an RTSP session: its description, its media tracks and its play range.
 * SessionTiming.parse reads an npt range into milliseconds, so "npt=10.5-20" gives 10500 to 20000
 * and "npt=now-" gives 0 with an unset stop. Any other form, including one with spaces, throws
 * MalformedDataException.
 */
package rtsp

import android.net.Uri
import immutable.RegularList
import media.MalformedDataException
import mediautil.MediaUtil

// A session description: its attributes and one description per media.
class SessionDescription(val attributes: Map<String, String>, val mediaDescriptions: RegularList)

class MediaDescription(val rtpMap: RtpMap) {
    class RtpMap(val mediaEncoding: String)
}

// The DESCRIBE response's status.
class ResponseInfo(val status: Int)

class MediaTrack(val info: ResponseInfo, val description: MediaDescription, val uri: Uri)

class SessionTiming(val startTimeMs: Long, val stopTimeMs: Long) {
    companion object {
        @JvmField
        val DEFAULT = SessionTiming(0, MediaUtil.TIME_UNSET)
        private val NPT = Regex("npt=(now|\\d+(?:\\.\\d+)?)-(\\d+(?:\\.\\d+)?)?")

        // An npt range in seconds; "now" starts at 0 and an open end leaves the stop time unset.
        fun parse(range: String): SessionTiming {
            // In an unmatched optional group, destructured gives an empty string, which the next
            // line reads as an open end.
            val (start, stop) = (NPT.matchEntire(range) ?: throw MalformedDataException("Invalid range: $range")).destructured
            return SessionTiming(if (start == "now") 0 else millis(start), if (stop.isEmpty()) MediaUtil.TIME_UNSET else millis(stop))
        }

        /**
         * Truncates toward zero; for example, 1.2345 seconds gives 1234 milliseconds.
         */
        private fun millis(seconds: String) = (seconds.toDouble() * 1000).toLong()
    }
}
