/*
 * Tests StreamHelper's camera roles: handing an OutputSurface to a surface processor, logging a
 * failed downstream surface request, and fanning capture-session state changes out to a list of
 * callbacks. The integer 3 pairs with the single processor and its log tag, and 5 pairs with the
 * dual one.
 */
package app.pipeline

import android.hardware.camera2.CameraCaptureSession
import android.util.Log
import callbacks.CallbackList
import camera.CaptureSession
import core.ProcessorHolder
import dualsurface.DualProcessor
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import surface.DefaultProcessor
import surface.OutputConfig
import surface.OutputSurface
import surface.ProcessorRef

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    @Test
    fun acceptHandsTheOutputToALiveProcessorOrClosesIt() {
        val processor = DefaultProcessor()
        val dual = DualProcessor()
        val output = OutputSurface()
        val dualOutput = OutputSurface()
        StreamHelper(3, ProcessorRef(processor), OutputConfig(1)).accept(output)
        StreamHelper(5, ProcessorHolder(dual), OutputConfig(1)).accept(dualOutput)
        // For each processor, submits a task that counts down a latch and waits up to 5 s for it.
        // The task marks that work queued by accept before it has run, so outputs can then be
        // read.
        for (it in listOf(processor, dual)) CountDownLatch(1).also { done -> it.submit({ done.countDown() }, {}) }.await(5, TimeUnit.SECONDS)
        assertEquals(listOf(output), processor.outputs)
        assertEquals(listOf(dualOutput), dual.outputs)
        processor.release()
        val late = OutputSurface()
        // Once the processor is released, accept must close the surface rather than hand it over.
        StreamHelper(3, ProcessorRef(processor), OutputConfig(1)).accept(late)
        assertTrue(late.closed)
    }

    @Test
    fun failedSurfaceRequestsAreLoggedByCause() {
        StreamHelper(3, null, OutputConfig(2)).onSurfaceRequestFailed(CancellationException())
        StreamHelper(5, null, OutputConfig(5)).onSurfaceRequestFailed(IllegalStateException())
        // Each tag gets exactly one entry. A cancelled request is logged at debug level, and any
        // other failure is logged as a warning naming the config's targets.
        val debug = ShadowLog.getLogsForTag("SurfaceProcessorNode").single()
        assertEquals(Log.DEBUG, debug.type)
        val warning = ShadowLog.getLogsForTag("DualSurfaceProcessorNode").single()
        assertEquals(Log.WARN, warning.type)
        assertEquals("Downstream node failed to provide Surface. Target: PREVIEW|IMAGE_CAPTURE", warning.msg)
    }

    @Test
    fun sessionStatesReachEveryCallback() {
        val session = CaptureSession()
        val events = mutableListOf<String>()
        fun callback(name: String) = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) { events += "$name configured ${s === session}" }
            override fun onConfigureFailed(s: CameraCaptureSession) { events += "$name failed ${s === session}" }
            override fun onClosed(s: CameraCaptureSession) { events += "$name closed ${s === session}" }
        }
        val helper = StreamHelper(session, CallbackList(listOf(callback("a"), callback("b"))), 1, true)
        // Each state change must reach callback a and then b, passing along the wrapped session.
        helper.onConfigured("0")
        helper.onConfigureFailed("0")
        helper.onClosed("0")
        val expected = listOf("configured", "failed", "closed").flatMap { listOf("a $it true", "b $it true") }
        assertEquals(expected, events)
    }
}
