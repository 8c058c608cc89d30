/*
 * Small camera adapters. ImageCallback reports the wrapper it was built with instead of the reader
 * that fired. ImageCloser closes an output, and SurfaceTask adds that output to a
 * ProcessorHandle's outputs, so the two runnables fit that handle's task and fallback slots.
 * Logger forwards a warning and its error to android.util.Log, while ProcessorNode and
 * ResolutionInfo only hold values.
 */
package camera

import android.graphics.Rect
import android.util.Log
import android.util.Size
import androidx.camera.core.impl.J_2
import androidx.camera.core.impl.K_2
import processing.OutputSurface
import processing.ProcessorHandle

interface Closeable {
    fun close()
}

interface ImageProxy : Closeable

typealias ImageReaderProxy = K_2

// Tells the listener of the given reader wrapper, not of the reader that reports the image.
class ImageCallback(val kind: Int, private val wrapper: K_2, private val listener: J_2) : J_2 {
    override fun onImageAvailable(reader: K_2) {
        listener.onImageAvailable(wrapper)
    }
}

// Closes the output when run.
class ImageCloser(private val output: OutputSurface, val kind: Int) : Runnable {
    override fun run() {
        output.close()
    }
}

// Hands the output to the processor when run.
class SurfaceTask(val kind: Int, private val handle: ProcessorHandle, private val output: OutputSurface) : Runnable {
    override fun run() {
        handle.outputs.add(output)
    }
}

object Logger {
    fun warn(tag: String, message: String, error: Throwable) {
        Log.w(tag, message, error)
    }
}

class ProcessorNode(val processor: Any)

data class ResolutionInfo(val size: Size, val cropRect: Rect, val rotation: Int)
