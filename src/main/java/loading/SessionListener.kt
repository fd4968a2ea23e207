/*
 * Reports a session failure by message and an optional cause, and exposes the period the listener
 * belongs to.
 */
package loading

interface SessionListener {
    val period: Any

    fun onSessionFailed(message: String, cause: Throwable?)
}
