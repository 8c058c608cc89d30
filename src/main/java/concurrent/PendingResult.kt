/*
 * Local alias for Guava's ListenableFuture; it adds no behaviour.
 */
package concurrent

typealias PendingResult<V> = com.google.common.util.concurrent.ListenableFuture<V>
