/*
 * Aliases Guava's async function, callback and Futures helpers, and declares two holders that each
 * keep one completer in a mutable field.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

typealias ResultTransform<I, O> = com.google.common.util.concurrent.AsyncFunction<I, O>
typealias Attachable<V> = com.google.common.util.concurrent.FutureCallback<V>
typealias Futures = com.google.common.util.concurrent.Futures

// Each holds the completer attached to it.
class FutureChain {
    var value: Completer<Any?>? = null
}

class ListFuture {
    var result: Completer<Any?>? = null
}
