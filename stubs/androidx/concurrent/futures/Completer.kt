// Stand-in for the concurrent-futures library's completer and resolver under these names: no served
// package has them. The completer hands on to Guava's SettableFuture.
package androidx.concurrent.futures

import com.google.common.util.concurrent.SettableFuture

// Completes its future: a sets the result, b the error.
open class k_2<T> {
    val future: SettableFuture<T> = SettableFuture.create()

    open fun a(value: T): Boolean = future.set(value)

    open fun b(error: Throwable): Boolean = future.setException(error)
}

// Attaches a completer and returns a label.
interface l_2<T> {
    fun r(completer: k_2<T>): Any?
}
