/*
 * Local alias for kotlinx CancellableContinuation; it adds no behaviour.
 */
package coroutines

typealias CancellableWaiter<T> = kotlinx.coroutines.CancellableContinuation<T>
