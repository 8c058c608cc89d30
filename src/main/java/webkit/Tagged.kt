/*
 * Provider factory calls: supported feature names, plus a converter and statics that may each be
 * null.
 */
package webkit

import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

interface Tagged {
    fun getSupportedFeatures(): Array<String?>

    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface?

    fun getStatics(): StaticsBoundaryInterface?
}
