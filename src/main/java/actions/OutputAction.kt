/*
 * Hands one surface to a processor as a Runnable: each run appends the surface to the processor's
 * outputs, so two runs add it twice.
 */
package actions

import surface.DefaultProcessor
import surface.OutputSurface

// Adds the output to the processor's outputs; kind names the node it comes from (17 or 23).
class OutputAction(val kind: Int, private val processor: DefaultProcessor, private val output: OutputSurface) : Runnable {
    override fun run() {
        processor.outputs.add(output)
    }
}
