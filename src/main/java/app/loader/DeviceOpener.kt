/*
 * Starts opening a camera and returns at once with a session whose state flow is the listener's
 * own. The camera callbacks run on the request's Handler and move that flow from Opening to an
 * opened or closed state after open has returned. OpenOutcome pairs the device and the session a
 * caller ends up with; both are null when the open fails.
 */
package app.loader

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import kotlinx.coroutines.flow.Flow

/**
 * Opens camera devices through CameraManager. A camera that can't be opened (unknown id, no
 * access, no permission) gives OpenResult(null).
 */
class DeviceOpener(private val manager: CameraManager) {
    fun open(path: String, request: OpenRequest, listener: OpenListener): OpenResult = try {
        manager.openCamera(path, listener, request.handler)
        OpenResult(DeviceSession(listener.state))
    } catch (e: Exception) {
        OpenResult(null)
    }
}

// The Handler the camera callbacks run on.
class OpenRequest(val handler: Handler)

class OpenResult(val session: DeviceSession?)

class DeviceSession(val state: Flow<DeviceState>)

data class OpenOutcome(val device: CameraDevice?, val session: DeviceSession?)
