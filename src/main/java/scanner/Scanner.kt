/*
 * A marker source type and a global switch that picks the thick model.
 */
package scanner

interface Source

object ModelSelector {
    // Read on every call, so a change applies to the next build of an event.
    @Volatile
    var thickModel: Boolean = false

    fun useThickModel(): Boolean = thickModel
}
