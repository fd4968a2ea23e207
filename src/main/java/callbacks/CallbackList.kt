package callbacks

import android.hardware.camera2.CameraCaptureSession

// The state callbacks of one capture session.
class CallbackList(val items: List<CameraCaptureSession.StateCallback>)
