/*
 * Wraps one delegate object and, according to kind, forwards one of many unrelated interface
 * contracts to it: image reader calls, future and task callbacks, completer attachment,
 * profile-install result logging, webkit provider lookups, flow collection and building a zztm
 * value. Each constructor fixes kind and fills delegate. Most methods cast delegate to the type
 * their behaviour expects, so calling a method that does not match the instance's kind fails at
 * the cast. equals, hashCode, toString, attachCompleter, onSuccess and onFailure branch on kind;
 * the other methods ignore it. The companion holds the install result codes and an integer
 * grouping helper.
 */
package app.profile.install

import camera.Closeable
import camera.ImageCallback
import camera.ImageCloser
import camera.ImageProxy
import camera.ImageReaderProxy
import camera.Logger
import camera.ProcessorNode
import camera.ResolutionInfo
import camera.SurfaceTask

import collecting.CheckedCollector

import concurrent.PendingResult

import flow.Flow
import flow.FlowCollector

import futures.Attachable
import futures.FutureChain
import futures.Futures
import futures.ListFuture
import futures.ResultTransform

import mapping.Mapper

import processing.OutputSurface
import processing.ProcessorHandle
import processing.ReleaseTask

import coroutines.CancellableWaiter

import profiles.Frame

import scanner.ModelSelector
import scanner.Source

import support.Checks

import webkit.Tagged

import android.graphics.Rect
import android.media.Image
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface

import androidx.camera.core.impl.A_2
import androidx.camera.core.impl.J_2
import androidx.camera.core.impl.K_2
import androidx.camera.core.impl.P_2
import androidx.camera.core.impl.d_2
import androidx.camera.core.impl.o_2
import androidx.camera.core.impl.s_2
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
import androidx.lifecycle.F_2
import androidx.profileinstaller.ProfileInstallReceiver

import com.google.android.gms.internal.mlkit_vision_barcode.zzpi
import com.google.android.gms.internal.mlkit_vision_barcode.zzpj
import com.google.android.gms.internal.mlkit_vision_barcode.zzpl
import com.google.android.gms.internal.mlkit_vision_barcode.zzqa
import com.google.android.gms.internal.mlkit_vision_barcode.zztm
import com.google.android.gms.internal.mlkit_vision_barcode.zztw
import com.google.android.gms.internal.mlkit_vision_barcode.zzua
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.Serializable
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.Executor

import kotlin.coroutines.coroutineContext

import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

// The value of kind selects which of the merged behaviours an instance provides.
open class ObjectWrapper(
    @JvmField var delegate: Any?,
    @JvmField val kind: Int
) : ResultTransform<Any?, Any?>, K_2, Tagged, Resolver<Any?>, Attachable<Any?>, Frame, Flow<Any?>,
        zztw, SuccessContinuation<Any?, Any?>, OnCompleteListener<Any?>, o_2 {

    // --- Constructors ---

    constructor(source: Source, reserved: Int, extra: Int) : this(source, 23)

    /**
     * Every binding is written under the same key, BindingKey::class.java, so after the loop the
     * map holds only the provider of the last binding in the set's iteration order; an empty set
     * leaves the map empty.
     */
    constructor(bindings: Set<*>) : this(HashMap<Any?, Any?>(), 0) {
        for (binding in bindings as Set<Binding>) {
            val map = delegate as HashMap<Any?, Any?>
            map[BindingKey::class.java] = binding.provider
        }
    }

    constructor(size: Size, rect: Rect, rotation: Int) : this(ResolutionInfo(size, rect, rotation), 4)

    constructor(block: suspend FlowCollector<Any?>.() -> Unit) : this(block, 21)

    /**
     * Kind 19 keeps delegate null, kinds 26 and 28 get their own objects, and every other kind
     * gets an empty SparseIntArray.
     */
    constructor(kind: Int) : this(null, kind) {
        when (kind) {
            19 -> return
            26 -> {
                delegate = d_2(Any())
                return
            }
            28 -> {
                delegate = F_2()
                return
            }
            else -> {
                delegate = SparseIntArray()
                return
            }
        }
    }

    override fun q() {
        (delegate as ImageReaderProxy).q()
    }

    override fun close() {
        (delegate as ImageReaderProxy).close()
    }

    // An image available here means a request was pending, which must not happen.
    override fun acquireLatestImage(): ImageProxy? {
        // The delegate is still asked for an image, but this wrapper never hands one out: null is
        // returned only when the delegate had nothing, and a non-null image ends in an exception.
        if ((delegate as ImageReaderProxy).acquireLatestImage() != null) {
            Checks.checkState(false, "Pending request should not be null")
            throw NullPointerException()
        }
        return null
    }

    override fun u(): ImageProxy? {
        if ((delegate as ImageReaderProxy).u() != null) {
            Checks.checkState(false, "Pending request should not be null")
            throw NullPointerException()
        }
        return null
    }

    /**
     * The Mapper runs synchronously on the caller's thread, and its value is wrapped in an
     * already-completed future.
     */
    override fun apply(input: Any?): PendingResult<Any?> {
        return Futures.immediateFuture((delegate as Mapper).apply(input))
    }

    /**
     * Only one completer may ever be stored; a second attach fails the state check. The returned
     * string is the debug tag that CallbackToFutureAdapter shows for the future.
     */
    override fun attachCompleter(completer: Completer<Any?>): Any? {
        return when (kind) {
            10 -> {
                val chain = delegate as FutureChain
                Checks.checkState(chain.value == null, "The result can only set once!")
                chain.value = completer
                return "FutureChain[" + chain + "]"
            }

            else -> {
                val list = delegate as ListFuture
                Checks.checkState(list.result == null, "The result can only set once!")
                list.result = completer
                return "ListFuture[" + this + "]"
            }
        }
    }

    /**
     * For kind 4, two wrappers are equal when their ResolutionInfo values are equal; a non-wrapper
     * argument passes null to ResolutionInfo.equals. hashCode below follows the same rule, so both
     * stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return when (kind) {
            4 -> (delegate as ResolutionInfo).equals((other as? ObjectWrapper)?.delegate)
            else -> super.equals(other)
        }
    }

    fun getBuffer2(): ByteBuffer {
        return (delegate as Image.Plane).buffer
    }

    /**
     * Returns the same constant for every instance, without touching delegate.
     */
    override fun o(): A_2 {
        return P_2.J
    }

    override fun n(): Int {
        return (delegate as ImageReaderProxy).n()
    }

    override fun getHeight(): Int {
        return (delegate as ImageReaderProxy).getHeight()
    }

    override fun t(): Int {
        return (delegate as ImageReaderProxy).t()
    }

    override fun getSurface(): Surface? {
        return (delegate as ImageReaderProxy).getSurface()
    }

    fun getPixelStride2(): Int {
        return (delegate as Image.Plane).pixelStride
    }

    fun getRowStride2(): Int {
        return (delegate as Image.Plane).rowStride
    }

    override fun getSupportedFeatures(): Array<String?> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).getSupportedFeatures()
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface? {
        return Checks.castToSuppLibClass(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        )
    }

    override fun getStatics(): StaticsBoundaryInterface? {
        return Checks.castToSuppLibClass(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics
        )
    }

    override fun getWidth(): Int {
        return (delegate as ImageReaderProxy).getWidth()
    }

    override fun hashCode(): Int {
        return when (kind) {
            4 -> (delegate as ResolutionInfo).hashCode()
            else -> super.hashCode()
        }
    }

    private fun ignoreError(error: Throwable) {
    }

    fun setPaymentRequestEnabled2(enabled: Boolean) {
        (delegate as WebSettingsBoundaryInterface).setPaymentRequestEnabled(enabled)
    }

    /**
     * Exception is checked before cancellation, and task.result is read only when there is
     * neither, because reading the result of a failed or cancelled Task throws instead of
     * returning.
     */
    override fun onComplete(task: Task<Any?>) {
        val exception = task.exception
        val continuation = delegate as CancellableWaiter<Any?>
        if (exception != null) {
            continuation.resumeWith(Result.failure(exception))
        } else {
            if (task.isCanceled) {
                continuation.cancel(null)
                return
            }

            continuation.resumeWith(Result.success(task.result))
        }
    }

    /**
     * Kinds 2 and 3 free their resource only on failure, kind 5 ignores failure, kind 12 forwards
     * the error to its completer, and all other kinds only log.
     */
    override fun onFailure(exception: Throwable) {
        when (kind) {
            2 -> (delegate as ImageProxy).close()
            3 -> (delegate as Closeable).close()
            5 -> {}
            12 -> (delegate as Completer<Any?>).setException(exception)
            else -> Logger.warn("SurfaceProcessorNode", "Downstream node failed to provide Surface.", exception)
        }
    }

    /**
     * Mirror of onFailure: kind 5 runs its release task only on success, and kind 12 turns an
     * exception thrown by set into a failed completer.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            2 -> {}
            3 -> {}
            5 -> (delegate as ReleaseTask).run()
            12 -> {
                val completer = delegate as Completer<Any?>
                try {
                    completer.set(result)
                } catch (e: Throwable) {
                    completer.setException(e)
                }
            }
            else -> {
                // If the processor was already released the new surface is closed at once;
                // otherwise it is submitted together with an ImageCloser.
                val output = result as OutputSurface
                val handle = (delegate as ProcessorNode).processor as ProcessorHandle
                if (handle.released.get()) {
                    output.close()
                } else {
                    handle.submit(SurfaceTask(4, handle, output), ImageCloser(output, 3))
                }
            }
        }
    }

    override fun onResult(
        resultCode: Int,
        resultData: Serializable?
    ) {
        // A code with no name, such as 9, maps to the empty string and is logged at debug level.
        val resultString: String = when (resultCode) {
            RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Only codes 6, 7 and 8 are logged as errors, and only for them is resultData cast to
        // Throwable and attached to the log entry.
        if (resultCode == RESULT_BASELINE_PROFILE_NOT_FOUND
            || resultCode == RESULT_IO_EXCEPTION
            || resultCode == RESULT_PARSE_EXCEPTION
        ) {
            Log.e(TAG, resultString, resultData as Throwable?)
        } else {
            Log.d(TAG, resultString)
        }

        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun logCompressedDiagnostic() {
        Log.d(TAG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * The callback is built with this wrapper and the caller's listener, so image-available events
     * reach the listener through this wrapper.
     */
    override fun w(
        listener: J_2,
        executor: Executor
    ) {
        val callback = ImageCallback(3, this, listener)
        (delegate as ImageReaderProxy).w(callback, executor)
    }

    /**
     * The cast of delegate has no use but to fail when delegate is not a Source; the input list is
     * returned unchanged in an already-completed Task.
     */
    override fun then(input: Any?): Task<Any?> {
        val inputList: List<*>? = input as List<*>?
        delegate as Source
        return Tasks.forResult<Any?>(inputList)
    }

    override fun toString(): String {
        return when (kind) {
            4 -> (delegate as ResolutionInfo).toString()

            27 -> {
                // A null delegate gives "[Result: <Value: null>]".
                val value = "Value: " + (delegate as s_2?)
                "[Result: <$value>]"
            }

            else -> super.toString()
        }
    }

    override fun zza(): zztm {
        val builder = zzpl()
        // The record type is chosen anew on each call from ModelSelector, and the options come
        // from the delegate.
        builder.zze(if (ModelSelector.useThickModel()) zzpi.TYPE_THICK else zzpi.TYPE_THIN)
        val options = zzqa()
        options.zzb(delegate as zzpj)
        builder.zzh(options.zzc())
        return zzua.zzf(builder)
    }

    /**
     * The stored block emits into a CheckedCollector bound to the caller's coroutine context; the
     * finally step releases it even when the block throws or is cancelled.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val checkedCollector = CheckedCollector(collector, coroutineContext)
        try {
            val block = delegate as suspend FlowCollector<Any?>.() -> Unit
            block(checkedCollector)
        } finally {
            checkedCollector.releaseIntercepted()
        }
    }

    companion object {
        private const val TAG: String = "ProfileInstaller"
        const val RESULT_INSTALL_SUCCESS: Int = 1
        const val RESULT_ALREADY_INSTALLED: Int = 2
        const val RESULT_UNSUPPORTED_ART_VERSION: Int = 3
        const val RESULT_NOT_WRITABLE: Int = 4
        const val RESULT_DESIRED_FORMAT_UNSUPPORTED: Int = 5
        const val RESULT_BASELINE_PROFILE_NOT_FOUND: Int = 6
        const val RESULT_IO_EXCEPTION: Int = 7
        const val RESULT_PARSE_EXCEPTION: Int = 8
        const val RESULT_INSTALL_SKIP_FILE_SUCCESS: Int = 10
        const val RESULT_DELETE_SKIP_FILE_SUCCESS: Int = 11

        // Number of complete groups of [index] items among [chunks] items.
        @JvmStatic
        fun countChunks(chunks: Int, index: Int): Int {
            // Trace for chunks 7, index 3: position reaches 3 twice (count 2) and ends at 1; 1 + 1
            // > 3 is false, so 2 is returned.
            var position = 0
            var count = 0

            for (i in 0 until chunks) {
                position++
                if (position == index) {
                    count++
                    position = 0
                } else if (position > index) {
                    count++
                    position = 1
                }
            }

            // For index of 1 or more, position always ends below index, so the extra group is
            // never added and the result is chunks / index; for index of 0 or less, the extra
            // group is always added, giving chunks + 1 when chunks is not negative.
            return if (position + 1 > index) count + 1 else count
        }
    }
}
