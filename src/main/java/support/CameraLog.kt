/*
 * Thin wrappers over android.util.Log at debug and warning level; the throwable may be null.
 */
package support

import android.util.Log

object CameraLog {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun warn(tag: String, msg: String, throwable: Throwable?) {
        Log.w(tag, msg, throwable)
    }
}
