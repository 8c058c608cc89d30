/*
 * Throws IllegalStateException with the message when a condition fails, and forwards handler casts
 * to the WebView support library's reflection helper.
 */
package support

import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

object Checks {
    fun checkState(condition: Boolean, message: String) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }

    fun <T : Any> castToSuppLibClass(type: Class<T>, handler: InvocationHandler?): T? {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(type, handler)
    }
}
