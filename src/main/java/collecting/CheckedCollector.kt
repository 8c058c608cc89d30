/*
 * Guards a downstream collector: emit checks both rules before forwarding the value, and
 * releaseIntercepted switches the first rule on for good.
 */
package collecting

import flow.FlowCollector
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlin.coroutines.CoroutineContext
import support.Checks

/**
 * Passes each emission on to the collector, as long as it comes from the collecting coroutine and
 * the collection has not ended.
 */
class CheckedCollector(
    private val collector: FlowCollector<Any?>,
    private val context: CoroutineContext
) : FlowCollector<Any?> {

    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        // This runs before the Job test, so a late emission reports this message.
        Checks.checkState(!released, "Flow collector is used after its collection ended")
        Checks.checkState(
            currentCoroutineContext()[Job] === context[Job],
            "Flow invariant is violated: emission from another coroutine is detected"
        )
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
