/*
 * A Runnable that closes one output surface when run; running it again only sets the closed flag
 * again.
 */
package handlers

import surface.OutputSurface

class CloseAction(val kind: Int, private val output: OutputSurface) : Runnable {
    override fun run() = output.close()
}
