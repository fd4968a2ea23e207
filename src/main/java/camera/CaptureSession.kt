/*
 * Gives capture-session state callbacks a CameraCaptureSession with no camera behind it. The
 * capture and repeating calls do nothing and return sequence id 0, the prepare, teardown, stop,
 * abort and close calls are no-ops, and getDevice throws. SessionSnapshot is a mutable slot for
 * one shared value of any type.
 */
package camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.view.Surface

// The session handed to state callbacks. It captures nothing: no job calls these members.
class CaptureSession : CameraCaptureSession() {
    /**
     * Callers that ask for the device get UnsupportedOperationException, not a null, so code that
     * reaches for it fails at once.
     */
    override fun getDevice(): CameraDevice = throw UnsupportedOperationException("No device")
    override fun prepare(surface: Surface) {}
    override fun prepare(maxCount: Int, surface: Surface) {}
    override fun tearDown(surface: Surface) {}
    override fun finalizeOutputConfigurations(configs: List<OutputConfiguration>) {}
    /**
     * A fixed 0 is returned as the sequence id, so no two requests can be told apart by it.
     */
    override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = 0
    override fun captureBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = 0
    override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = 0
    override fun setRepeatingBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = 0
    override fun stopRepeating() {}
    override fun abortCaptures() {}
    override fun isReprocessable() = false
    /**
     * No input surface is given, which agrees with isReprocessable returning false.
     */
    override fun getInputSurface(): Surface? = null
    override fun close() {}
}

// The session state a helper shares.
class SessionSnapshot {
    /**
     * Stays null until a helper sets it.
     */
    var value: Any? = null
}
