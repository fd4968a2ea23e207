/*
 * Time helpers that pass the unset marker through unchanged; for example millisToMicros(1500) is
 * 1500000, and microsToMillis(1999) is 1 because the remainder is dropped.
 */
package mediautil

import android.os.Handler
import android.os.Looper

object MediaUtil {
    // Marker for an unset time value; conversions keep it.
    const val TIME_UNSET = -9223372036854775807L

    /**
     * Must be called on a thread that has a Looper; otherwise the !! throws.
     */
    fun handlerForCurrentLooper(callback: Handler.Callback?) = Handler(Looper.myLooper()!!, callback)

    fun millisToMicros(timeMs: Long) = if (timeMs == TIME_UNSET) TIME_UNSET else timeMs * 1000

    fun microsToMillis(timeUs: Long) = if (timeUs == TIME_UNSET) TIME_UNSET else timeUs / 1000
}
