package futures

// Receives an output surface, or the failure that kept it from coming.
interface ResultCallback {
    fun accept(h: Any?)

    fun onSurfaceRequestFailed(u: Throwable?)
}
