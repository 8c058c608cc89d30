/*
 * Local aliases for the kotlinx coroutines Flow and FlowCollector types.
 */
package flow

typealias Flow<T> = kotlinx.coroutines.flow.Flow<T>
typealias FlowCollector<T> = kotlinx.coroutines.flow.FlowCollector<T>
