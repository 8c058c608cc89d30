package futures

import androidx.concurrent.futures.k_2

typealias ResultTransform<I, O> = com.google.common.util.concurrent.AsyncFunction<I, O>
typealias Attachable<V> = com.google.common.util.concurrent.FutureCallback<V>
typealias Futures = com.google.common.util.concurrent.Futures

// Each holds the completer attached to it.
class FutureChain {
    var value: k_2<Any?>? = null
}

class ListFuture {
    var result: k_2<Any?>? = null
}
