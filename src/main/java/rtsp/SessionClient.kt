/*
 * Writes RTSP requests to its connection and keeps the session's flags. startPlayback sends a PLAY
 * request with the next CSeq, starting at 1, and an open-ended npt range in seconds to three
 * decimals, so 2500 ms gives "npt=2.500-". The request is flushed before any pending seek position
 * is cleared.
 */
package rtsp

import android.net.Uri
import java.io.Writer
import java.util.Locale
import loading.SessionListener
import mediautil.MediaUtil

// The client of an RTSP session; its requests go to the connection it was given.
class SessionClient(val sessionListener: SessionListener, val uri: Uri, private val connection: Writer) {
    var hasReceivedTracks = false
    var sessionState = 0
    var authorizationRequested = false
    var pendingSeekPositionUs = MediaUtil.TIME_UNSET
    private var sequence = 0

    fun startPlayback(positionMs: Long) {
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        connection.write("PLAY $uri RTSP/1.0\r\nCSeq: ${++sequence}\r\nRange: npt=${"%.3f".format(Locale.US, positionMs / 1000.0)}-\r\n\r\n")
        connection.flush()
        pendingSeekPositionUs = MediaUtil.TIME_UNSET
    }
}
