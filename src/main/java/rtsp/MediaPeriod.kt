/*
 * Prepares an RTSP period's tracks: each LoaderWrapper builds a DataLoadable for its track and a
 * Loader that runs the load on a new thread. A load opens a datagram socket on a free loopback
 * port. IOExceptions are retried until retryCount retries are used up, and only then does the
 * period record the failure through onSessionFailed. prepared and failure are volatile because
 * loader threads and PeriodTask write them while other threads read them.
 */
package rtsp

import android.os.Handler
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import loading.SessionListener

// A period of an RTSP source: one loader per track, and the session's failure once it fails.
class MediaPeriod(val listener: RtspSource.Listener, val channelFactory: ChannelFactory, val handler: Handler) : SessionListener {
    val loaderWrappers = ArrayList<LoaderWrapper>()
    /**
     * Both the period and the loader callback are the period itself, so its own onSessionFailed
     * receives the loader failures.
     */
    override val period get() = this
    val loaderCallback: SessionListener get() = this

    @Volatile
    var prepared = false

    @Volatile
    var failure: IOException? = null

    override fun onSessionFailed(message: String, cause: Throwable?) {
        // Each failure replaces the one before it, so only the latest message and cause are kept.
        failure = IOException(message, cause)
    }
}

// Task 0 finishes preparing the period.
class PeriodTask(private val period: MediaPeriod, val kind: Int) : Runnable {
    override fun run() {
        period.prepared = true
    }
}

class LoaderWrapper(val period: MediaPeriod, track: MediaTrack, val index: Int, channelFactory: ChannelFactory) {
    val loadInfo = LoadInfo(DataLoadable(track, channelFactory))
    val loader = Loader()

    class LoadInfo(val loadable: DataLoadable)
}

// Opens its track's data channel.
class DataLoadable(val track: MediaTrack, private val channelFactory: ChannelFactory) {
    @Volatile
    var channel: DatagramSocket? = null
        private set

    fun load() {
        // Port 0 lets the system pick any free port on the loopback address.
        channel = channelFactory.open()
    }
}

class ChannelFactory {
    fun open() = DatagramSocket(0, InetAddress.getLoopbackAddress())
}

// Runs a loadable on its own thread; a load still failing after retryCount retries fails the session.
class Loader {
    fun startLoading(loadable: DataLoadable, callback: SessionListener, retryCount: Int) {
        thread(name = "Loader") {
            // The range 0..retryCount gives retryCount + 1 tries, so 2 means three tries; a
            // successful load returns from the thread at once.
            for (attempt in 0..retryCount) {
                try {
                    return@thread loadable.load()
                } catch (e: IOException) {
                    if (attempt == retryCount) callback.onSessionFailed("Loading failed.", e)
                }
            }
        }
    }
}
