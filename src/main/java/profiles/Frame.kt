/*
 * Receives an install result code with optional data and logs a diagnostic.
 */
package profiles

import java.io.Serializable

interface Frame {
    fun onResult(resultCode: Int, resultData: Serializable?)

    fun logCompressedDiagnostic()
}
