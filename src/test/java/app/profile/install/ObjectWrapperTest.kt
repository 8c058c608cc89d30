/*
 * Robolectric tests for ObjectWrapper. The wrapper is built from one held object, often with an
 * integer kind, and is then used as the interface that object needs: reader, plane, future
 * callback or transform, completer resolver, cold flow, task listener, WebView boundary, install
 * receiver or barcode event source. Each test drives the wrapper through the library that would
 * call it and checks what reached the delegate. The helpers keep this synchronous: proxies answer
 * in place, callbacks run on the direct executor, and failures are unwrapped to their cause.
 */
package app.profile.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import android.util.Size
import android.util.SparseIntArray
import androidx.camera.core.impl.J_2
import androidx.camera.core.impl.K_2
import androidx.camera.core.impl.P_2
import androidx.camera.core.impl.d_2
import androidx.camera.core.impl.s_2
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.F_2
import androidx.profileinstaller.ProfileInstallReceiver
import camera.Closeable
import camera.ImageProxy
import camera.ProcessorNode
import camera.ResolutionInfo
import com.google.android.gms.internal.mlkit_vision_barcode.zzpi
import com.google.android.gms.internal.mlkit_vision_barcode.zzpj
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors.directExecutor
import flow.FlowCollector
import futures.FutureChain
import futures.ListFuture
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import mapping.Mapper
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import processing.OutputSurface
import processing.ProcessorHandle
import processing.ReleaseTask
import scanner.ModelSelector
import scanner.Source

@RunWith(RobolectricTestRunner::class)
class ObjectWrapperTest {

    // An instance of the interface that answers each call by the method's name and arguments.
    private fun <T> fake(type: Class<T>, answer: (String, Array<out Any?>) -> Any?): T {
        // Proxy passes null args to methods that take no parameters, so an empty array replaces
        // them and answer lambdas can still index args.
        return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: arrayOf())
        })
    }

    private fun complete(wrapper: ObjectWrapper, result: Any?, error: Throwable? = null) {
        // Both futures are already done, and the direct executor runs onSuccess or onFailure
        // before complete returns.
        val future = if (error == null) Futures.immediateFuture(result) else Futures.immediateFailedFuture(error)
        Futures.addCallback(future, wrapper, directExecutor())
    }

    private fun failure(future: Future<*>): Throwable? {
        // The test fails if get returns normally; otherwise this gives the exception unwrapped
        // from ExecutionException.
        return assertThrows(ExecutionException::class.java) { future.get() }.cause
    }

    // --- Camera ---

    @Test
    fun resolutionInfoWrappersCompareByValue() {
        val size = Size(640, 480)
        val rect = Rect(0, 0, 640, 480)
        val wrapper = ObjectWrapper(size, rect, 90)
        val info = ResolutionInfo(size, rect, 90)
        assertEquals(wrapper, wrapper)
        // A fresh Size and a copied Rect must still compare equal, so equality goes by value;
        // rotation 0 instead of 90 must differ.
        assertEquals(wrapper, ObjectWrapper(Size(640, 480), Rect(rect), 90))
        assertNotEquals(wrapper, ObjectWrapper(size, rect, 0))
        // The hash and the text must match the data class built from the same three values.
        assertEquals(info.hashCode(), wrapper.hashCode())
        assertEquals(info.toString(), wrapper.toString())
    }

    @Test
    fun kindPicksTheHeldObject() {
        assertNull(ObjectWrapper(19).delegate)
        // Each kind-26 wrapper must build its own lock; assertNotSame compares by identity.
        assertNotSame((ObjectWrapper(26).delegate as d_2).lock, (ObjectWrapper(26).delegate as d_2).lock)
        assertTrue(ObjectWrapper(28).delegate is F_2)
        assertTrue(ObjectWrapper(7).delegate is SparseIntArray)
    }

    @Test
    fun imageReaderCallsReachTheReader() {
        val calls = ArrayList<String>()
        var image: ImageProxy? = null
        var callback: J_2? = null
        // Records every call name in order and answers width 640, height 480, n 35 and t 4. Both
        // acquire calls get the current image, and the listener passed to w is captured.
        val reader = fake(K_2::class.java) { name, args ->
            calls.add(name)
            when (name) {
                "getWidth" -> 640
                "getHeight" -> 480
                "n" -> 35
                "t" -> 4
                "acquireLatestImage", "u" -> image
                "w" -> args[0].also { callback = it as J_2 }
                else -> null
            }
        }
        val wrapper = ObjectWrapper(reader, 1)
        assertEquals(listOf(640, 480, 35, 4), listOf(wrapper.getWidth(), wrapper.getHeight(), wrapper.n(), wrapper.t()))
        assertNull(wrapper.getSurface())
        wrapper.q()
        wrapper.close()
        // While the reader has no image, both acquire calls give null without throwing.
        assertNull(wrapper.acquireLatestImage())
        assertNull(wrapper.u())
        image = fake(ImageProxy::class.java) { _, _ -> null }
        // Once the reader returns an image, a wrapper built this way throws this message from both
        // acquire calls, after the reader has been asked, as the call list shows.
        for (acquire in listOf(wrapper::acquireLatestImage, wrapper::u)) {
            assertEquals("Pending request should not be null", assertThrows(IllegalStateException::class.java) { acquire() }.message)
        }
        val told = ArrayList<K_2>()
        wrapper.w(object : J_2 { override fun onImageAvailable(reader: K_2) { told.add(reader) } }, directExecutor())
        // The reader reports itself, but the listener given to the wrapper must be told of the
        // wrapper.
        callback!!.onImageAvailable(reader)
        assertSame(wrapper, told.single())
        // This exact sequence shows the wrapper makes no extra reader calls and forwards q and
        // close once each.
        assertEquals("getWidth getHeight n t getSurface q close acquireLatestImage u acquireLatestImage u w", calls.joinToString(" "))
    }

    @Test
    fun imagePlaneValuesComeFromThePlane() {
        val buffer = ByteBuffer.allocate(4)
        val wrapper = ObjectWrapper(object : Image.Plane() {
            override fun getRowStride() = 8
            override fun getPixelStride() = 2
            override fun getBuffer() = buffer
        }, 1)
        // The buffer comes back by identity, with pixel stride 2 and row stride 8 unchanged.
        assertSame(buffer, wrapper.getBuffer2())
        assertEquals(2, wrapper.getPixelStride2())
        assertEquals(8, wrapper.getRowStride2())
    }

    @Test
    fun configIsTheEmptyOne() {
        // Kind 1 must return the shared empty config by identity.
        assertSame(P_2.J, ObjectWrapper(1).o())
    }

    @Test
    fun resultTextShowsTheValue() {
        assertEquals("[Result: <Value: x>]", ObjectWrapper(object : s_2 { override fun toString() = "x" }, 27).toString())
    }

    // --- Futures ---

    @Test
    fun asyncTransformGivesTheMappersResult() {
        // The wrapper acts as the async function: input 2 goes through the mapper to 2 * 3 = 6,
        // and that plain result must become the future's value.
        val future = Futures.transformAsync(Futures.immediateFuture<Any?>(2), ObjectWrapper(Mapper { it as Int * 3 }, 1), directExecutor())
        assertEquals(6, future.get())
    }

    @Test
    fun completerIsAttachedOnce() {
        val chain = FutureChain()
        val list = ListFuture()
        val chainWrapper = ObjectWrapper(chain, 10)
        val listWrapper = ObjectWrapper(list, 11)
        // getFuture calls attachCompleter at once; the wrapper stores the completer in chain.value
        // or list.result, and its return value becomes the tag.
        val chainFuture = CallbackToFutureAdapter.getFuture(chainWrapper)
        val listFuture = CallbackToFutureAdapter.getFuture(listWrapper)
        // The chain tag shows the holder's text, while the list tag shows the wrapper's text.
        assertTrue(chainFuture.toString().contains("tag=[FutureChain[$chain]]"))
        assertTrue(listFuture.toString().contains("tag=[ListFuture[$listWrapper]]"))
        chain.value!!.set("chain")
        list.result!!.set("list")
        assertEquals(listOf("chain", "list"), listOf(chainFuture.get(), listFuture.get()))
        for (wrapper in listOf(chainWrapper, listWrapper)) {
            // The holder already has a completer, so attaching again throws;
            // CallbackToFutureAdapter turns that into the new future's failure.
            assertEquals("The result can only set once!", failure(CallbackToFutureAdapter.getFuture(wrapper))?.message)
        }
    }

    @Test
    fun failedFuturesCloseTheirResourcesAndSuccessRunsTheRelease() {
        val events = ArrayList<String>()
        val error = RuntimeException("failed")
        val image = object : ImageProxy { override fun close() { events.add("image") } }
        val closeable = object : Closeable { override fun close() { events.add("closeable") } }
        val release = ReleaseTask { events.add("release") }
        // Each delegate sees one success with value 1 and one failure, and must act exactly once
        // across the two, in this order.
        for ((delegate, kind) in listOf(image to 2, closeable to 3, release to 5)) {
            complete(ObjectWrapper(delegate, kind), 1)
            complete(ObjectWrapper(delegate, kind), null, error)
        }
        assertEquals(listOf("image", "closeable", "release"), events)
    }

    @Test
    fun completerGetsTheResultOrTheError() {
        val error = RuntimeException("failed")
        // Kind 12 wraps the completer that getFuture passes in, and as a callback it must set the
        // result or that same error object.
        val done = CallbackToFutureAdapter.getFuture<Any?> { complete(ObjectWrapper(it, 12), "done") }
        val failed = CallbackToFutureAdapter.getFuture<Any?> { complete(ObjectWrapper(it, 12), null, error) }
        assertEquals("done", done.get())
        assertSame(error, failure(failed))
    }

    @Test
    fun processorNodeSubmitsOrClosesTheOutput() {
        var closed = 0
        val output = object : OutputSurface { override fun close() { closed++ } }
        val handle = ProcessorHandle(directExecutor())
        // While the handle is live, success submits the output, and the direct executor adds it at
        // once without closing it.
        complete(ObjectWrapper(ProcessorNode(handle), 7), output)
        assertEquals(listOf(output), handle.outputs)
        assertEquals(0, closed)
        handle.released.set(true)
        // After release, the fallback path closes the output and does not add it again, so outputs
        // keeps one entry.
        complete(ObjectWrapper(ProcessorNode(handle), 7), output)
        assertEquals(1, handle.outputs.size)
        assertEquals(1, closed)
        val error = RuntimeException("failed")
        complete(ObjectWrapper(ProcessorNode(handle), 7), null, error)
        // Failure must log exactly one warning under this tag, with the error attached.
        val log = ShadowLog.getLogsForTag("SurfaceProcessorNode").single()
        assertEquals("Downstream node failed to provide Surface.", log.msg)
        assertSame(error, log.throwable)
    }

    // --- Coroutines ---

    @Test
    fun flowRerunsTheBlockForEachCollector() = runBlocking<Unit> {
        var runs = 0
        val flow = ObjectWrapper {
            runs++
            emit(1)
            emit(2)
        }
        assertEquals(listOf(1, 2), flow.toList())
        assertEquals(listOf(1, 2), flow.toList())
        // The flow is cold: each toList runs the block again, so two collections give runs = 2.
        assertEquals(2, runs)
    }

    @Test
    fun flowRefusesForeignAndLateEmissions() = runBlocking<Unit> {
        // withContext runs the block under its own child Job, so this emission comes from a
        // different Job than the collector's.
        val foreign = ObjectWrapper { withContext(Dispatchers.Default) { emit(1) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { foreign.collect() } }
        var leaked: FlowCollector<Any?>? = null
        // The collector escapes the block, so emitting through it after collect returns must also
        // be refused.
        ObjectWrapper { leaked = this }.collect()
        assertThrows(IllegalStateException::class.java) { runBlocking { leaked!!.emit(1) } }
    }

    /**
     * The wrapper is the task's completion listener and resumes the continuation; because the task
     * has already finished, the direct executor runs it inside addOnCompleteListener.
     */
    private suspend fun await(task: Task<Any?>): Any? = suspendCancellableCoroutine { continuation ->
        task.addOnCompleteListener(directExecutor(), ObjectWrapper(continuation, 1))
    }

    @Test
    fun taskResumesTheCoroutine() = runBlocking<Unit> {
        // A result resumes with its value, a failure rethrows that exception, and a cancelled task
        // throws CancellationException.
        assertEquals("done", await(Tasks.forResult("done")))
        assertEquals("failed", runCatching { await(Tasks.forException(IOException("failed"))) }.exceptionOrNull()?.message)
        assertTrue(runCatching { await(Tasks.forCanceled()) }.exceptionOrNull() is CancellationException)
    }

    // --- Bindings, WebView, profile installer, scanner ---

    @Test
    fun bindingsMapHoldsTheLastProvider() {
        // setOf keeps insertion order, so the second binding is put last and overwrites the first
        // under the single BindingKey class key.
        assertEquals(mapOf(BindingKey::class.java to "second"), ObjectWrapper(setOf(Binding("first"), Binding("second"))).delegate)
        assertEquals(emptyMap<Any, Any>(), ObjectWrapper(emptySet<Binding>()).delegate)
    }

    @Test
    fun webViewFactoryHandsOnFeaturesAndHandlers() {
        val handled = ArrayList<String>()
        val handler = InvocationHandler { _, method, _ -> handled.add(method.name) }
        var statics: InvocationHandler? = handler
        // Answers the feature list and whatever statics currently holds, and gives the shared
        // handler for every other factory method.
        val factory = fake(WebViewProviderFactoryBoundaryInterface::class.java) { name, _ ->
            when (name) {
                "getSupportedFeatures" -> arrayOf("A", "B")
                "getStatics" -> statics
                else -> handler
            }
        }
        val wrapper = ObjectWrapper(factory, 1)
        assertArrayEquals(arrayOf("A", "B"), wrapper.getSupportedFeatures())
        // Calls on the returned statics reach the handler, which returns ArrayList.add's true, so
        // isMultiProcessEnabled is true.
        assertTrue(wrapper.getStatics()!!.isMultiProcessEnabled())
        wrapper.getWebkitToCompatConverter()!!.convertWebResourceError(handler)
        assertEquals(listOf("isMultiProcessEnabled", "convertWebResourceError"), handled)
        statics = null
        assertNull(wrapper.getStatics())
    }

    @Test
    fun paymentRequestSettingReachesWebSettings() {
        val calls = ArrayList<String>()
        val settings = fake(WebSettingsBoundaryInterface::class.java) { name, args -> calls.add("$name ${args[0]}") }
        // The call must reach the settings as setPaymentRequestEnabled with the same flag.
        ObjectWrapper(settings, 1).setPaymentRequestEnabled2(true)
        assertEquals(listOf("setPaymentRequestEnabled true"), calls)
    }

    @Test
    fun profileInstallResultIsLoggedAndSet() {
        val context = RuntimeEnvironment.getApplication()
        val error = IOException("io")
        val receiver = object : ProfileInstallReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val code = intent!!.getIntExtra("code", 0)
                // Only code 7 carries an error, so only that log line has a throwable.
                ObjectWrapper(this, 1).onResult(code, if (code == 7) error else null)
            }
        }
        val codes = ArrayList<Int>()
        // This receiver runs last in each ordered broadcast and reads the result code that the
        // wrapper set.
        val results = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) { codes.add(resultCode) } }
        context.registerReceiver(receiver, IntentFilter("install"), Context.RECEIVER_NOT_EXPORTED)
        for (code in listOf(1, 7, 99)) {
            context.sendOrderedBroadcast(Intent("install").putExtra("code", code), null, results, null, 0, null, null)
            // Robolectric delivers a broadcast only when the main looper is idled, so each code is
            // fully handled before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
        ObjectWrapper(receiver, 1).logCompressedDiagnostic()
        assertEquals(listOf(1, 7, 99), codes)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // Code 1 logs the success text, code 7 the IO text and code 99 an empty message; the
        // diagnostic call adds the fourth line.
        assertEquals(listOf("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", "", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        assertEquals(listOf(null, error, null, null), logs.map { it.throwable })
    }

    @Test
    fun scanContinuationCompletesWithTheList() {
        val wrapper = ObjectWrapper(object : Source {}, 0, 0)
        val list = listOf("code")
        // then must complete with the very list it was given, and with null for null.
        assertSame(list, wrapper.then(list).result)
        assertNull(wrapper.then(null).result)
    }

    @Test
    fun barcodeEventFollowsTheModelSetting() {
        val options = zzpj()
        val wrapper = ObjectWrapper(options, 1)
        // The flag is read on each zza call, so changing it between calls changes the model type;
        // it ends at false, its default.
        ModelSelector.thickModel = true
        val thick = wrapper.zza()
        ModelSelector.thickModel = false
        val thin = wrapper.zza()
        assertEquals(listOf(zzpi.TYPE_THICK, zzpi.TYPE_THIN), listOf(thick.modelType, thin.modelType))
        assertSame(options, thin.options)
    }

    @Test
    fun countChunksCountsCompleteGroups() {
        // Seven items in groups of 3 make two full groups, and the leftover item is not counted.
        assertEquals(2, ObjectWrapper.countChunks(7, 3))
    }
}
