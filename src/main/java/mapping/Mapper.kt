/*
 * A single-method function from any value to any value.
 */
package mapping

fun interface Mapper {
    fun apply(input: Any?): Any?
}
