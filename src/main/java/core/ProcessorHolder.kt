/*
 * Holds one surface.DefaultProcessor, which may also be a dualsurface.DualProcessor.
 */
package core

class ProcessorHolder(val processor: surface.DefaultProcessor)
