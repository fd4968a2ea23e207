/*
 * Models a camera device's lifecycle as a state flow: an OpenListener starts at Opening, and its
 * callbacks then set an OpenedState carrying the device, or Closed on a disconnect or an error.
 * StatePredicate tells whether a state has left Opening.
 */
package app.loader

import android.hardware.camera2.CameraDevice
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.flow.MutableStateFlow

open class DeviceState {
    object Opening : DeviceState()

    // Disconnected or failed.
    object Closed : DeviceState()
}

class OpenedState(val device: CameraDevice) : DeviceState()

// Follows one device's state from opening on; attempt numbers the open it serves.
class OpenListener(val attempt: Int) : CameraDevice.StateCallback() {
    /**
     * A StateFlow keeps only its latest value, so a slow collector can miss Opening or an
     * OpenedState and see only the state that followed it.
     */
    val state = MutableStateFlow<DeviceState>(DeviceState.Opening)

    override fun onOpened(camera: CameraDevice) {
        state.value = OpenedState(camera)
    }

    override fun onDisconnected(camera: CameraDevice) {
        state.value = DeviceState.Closed
    }

    /**
     * A device that was opened and then fails also ends as Closed, replacing the OpenedState that
     * held it.
     */
    override fun onError(camera: CameraDevice, error: Int) {
        state.value = DeviceState.Closed
    }
}

/**
 * Predicates over device states, called as suspend functions: (arity, completion, caseId) as in
 * AsyncTaskLambda. Case 3 passes every state but the opening one.
 */
class StatePredicate(arity: Int, completion: Continuation<Any?>?, val caseId: Int) : Lambda<Any?>(arity), Function2<Any?, Any?, Any?> {
    /**
     * Only p1 decides the result: Opening gives false, while Closed or any OpenedState gives true;
     * caseId does not change it.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = p1 !== DeviceState.Opening
}
