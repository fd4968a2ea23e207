/*
 * A callback with two outcomes: accept gets the value, onSurfaceRequestFailed a throwable that may
 * be null.
 */
package futures

// Receives an output surface, or the failure that kept it from coming.
interface ResultCallback {
    fun accept(value: Any?)

    fun onSurfaceRequestFailed(throwable: Throwable?)
}
