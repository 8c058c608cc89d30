/*
 * Output and release callbacks, plus a handle that runs work on its executor until it is released.
 */
package processing

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

interface OutputSurface {
    fun close()
}

fun interface ReleaseTask {
    fun run()
}

// Runs the tasks submitted to it on its executor until it is released, and the fallback after.
class ProcessorHandle(private val executor: Executor) {
    val released = AtomicBoolean()
    val outputs = ArrayList<OutputSurface>()

    fun submit(task: Runnable, fallback: Runnable) {
        // The flag is read once per submit, so a task already handed to the executor still runs
        // after release.
        if (released.get()) {
            fallback.run()
        } else {
            executor.execute(task)
        }
    }
}
