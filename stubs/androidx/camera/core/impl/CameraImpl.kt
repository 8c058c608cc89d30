// Stand-in for the camera library's internal classes under these names: no served package has
// them. Only the members that ObjectWrapper uses, holding what they are given.
package androidx.camera.core.impl

import android.view.Surface
import camera.ImageProxy
import java.util.concurrent.Executor

// A camera config.
interface A_2

// The empty config.
class P_2 : A_2 {
    companion object {
        @JvmField
        val J = P_2()
    }
}

// Gives a config.
interface o_2 {
    fun o(): A_2
}

// An image reader: n is the image format, t the maximum image count, q clears the listener, u
// acquires the next image, and w sets the image-available listener.
interface K_2 {
    fun getWidth(): Int

    fun getHeight(): Int

    fun n(): Int

    fun t(): Int

    fun getSurface(): Surface?

    fun acquireLatestImage(): ImageProxy?

    fun u(): ImageProxy?

    fun q()

    fun w(listener: J_2, executor: Executor)

    fun close()
}

// Told when a reader has an image available.
interface J_2 {
    fun onImageAvailable(reader: K_2)
}

// Guarded by the lock it is built with.
class d_2(val lock: Any)

// A value shown in a result's text.
interface s_2
