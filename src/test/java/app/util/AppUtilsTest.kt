/*
 * Checks the AppUtils helpers one area at a time: SVG path parsing and copying, URL origins,
 * bounds and null checks, Bundle and preference reads, and continuation wrapping. It ends with
 * FieldDescriptor equality and DefaultScheduler run through PushRegistrationTask. Each test calls
 * the helpers directly with small inputs and compares exact outputs.
 */
package app.util

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.shell.DeferredRunnable
import app.shell.PushRegistrationTask
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.backends.TransportBackend
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import continuation.InterceptableContinuation
import coroutine.Interceptor
import descriptor.FieldDescriptor
import dispatch.DispatchingContinuation
import dispatch.ScopedCoroutine
import functions.BinaryFunction
import graphics.PathNode
import jobs.Dispatcher
import jobs.JobStates
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prefs.PreferenceKey
import prefs.PreferenceValues
import suspension.SuspendState

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    /**
     * Writes each node as its type followed by its comma-joined params, separated by spaces, so a
     * whole path compares as one string.
     */
    private fun shape(nodes: Array<PathNode>) = nodes.joinToString(" ") { it.type + it.params.joinToString(",") }

    @Test
    fun pathHelpers() {
        // A '-' or a second '.' starts a new number, so "10-5.5.5" after L gives 10, -5.5 and .5.
        val path = AppUtils.parseSvgPath("M0 0L10-5.5.5Z")
        assertEquals("M0.0,0.0 L10.0,-5.5,0.5 Z", shape(path))
        // A '-' right after 'e' belongs to the exponent and does not split the number.
        assertEquals("M1.0E-5,2.0", shape(AppUtils.parseSvgPath("M1e-5 2")))
        // A '-' with no digits after it fails, and the message quotes the whole path.
        assertEquals("error in parsing \"M1-\"", assertThrows(RuntimeException::class.java) { AppUtils.parseSvgPath("M1-") }.message)

        val copy = AppUtils.deepCopyPath(path)
        // Editing the copy leaves the original at 10, so the params arrays are not shared.
        copy[1].params[0] = 99f
        assertEquals(10f, path[1].params[0], 0f)
        // The copy holds 99 and still matches, so only the commands and their param counts are
        // compared, not the values.
        assertTrue(AppUtils.sameCommandShapes(path, copy))
        // Here the L command has two params instead of three.
        assertFalse(AppUtils.sameCommandShapes(path, AppUtils.parseSvgPath("M0 0L1 1Z")))
        assertFalse(AppUtils.sameCommandShapes(path, null))
        // The copy is padded with zeros up to the new length.
        assertArrayEquals(floatArrayOf(1f, 0f), AppUtils.copyOfFloats(floatArrayOf(1f), 2), 0f)
    }

    @Test
    fun urlHelpers() {
        // The scheme and host are lower-cased, a port that is not the default is kept, and the
        // path and query are dropped; an ftp URL gives null.
        assertEquals("https://play.example:8443", AppUtils.normalizeOrigin("HTTPS://Play.Example:8443/x?y"))
        assertNull(AppUtils.normalizeOrigin("ftp://play.example"))
        // An explicit 443 equals an omitted port for https, but http and https differ.
        assertTrue(AppUtils.isSameOrigin("https://play.example", "https://play.example:443/a"))
        assertFalse(AppUtils.isSameOrigin("https://play.example", "http://play.example/a"))
        assertEquals("https://play.example/img/a.png", AppUtils.resolveBaseUrl("https://play.example/", "img/a.png"))
        // An absolute URL on another origin gives null instead of being resolved.
        assertNull(AppUtils.resolveBaseUrl("https://play.example", "https://elsewhere.example/a.png"))
        // The path, query and fragment of the first URL are moved onto the origin of the second.
        assertEquals("https://eu.play.example/g?x=1#top", AppUtils.joinUrlPath("https://play.example/g?x=1#top", "https://eu.play.example/"))
    }

    @Test
    fun checksAndConversions() {
        assertEquals(2..4, AppUtils.createUntilRange(2, 5))
        // An end of Int.MIN_VALUE must give an empty range, not one that wraps around when end - 1
        // is taken.
        assertTrue(AppUtils.createUntilRange(0, Int.MIN_VALUE).isEmpty())
        assertEquals(1f, AppUtils.clampUnit(3f), 0f)
        // With end 5 past size 4 the result is IndexOutOfBoundsException; a start of 3 past end 2
        // gives IllegalArgumentException instead.
        assertThrows(IndexOutOfBoundsException::class.java) { AppUtils.checkRangeBounds(0, 5, 4) }
        assertThrows(IllegalArgumentException::class.java) { AppUtils.checkRangeBounds(3, 2, 5) }
        // Only the first n elements are checked, so the null at index 1 passes with n = 1 and
        // fails with n = 2.
        AppUtils.checkNotNullElements(arrayOf(1, null), 1)
        assertEquals("at index 1", assertThrows(NullPointerException::class.java) { AppUtils.checkNotNullElements(arrayOf(1, null), 2) }.message)
        assertEquals("gone", assertThrows(NullPointerException::class.java) { AppUtils.requireNonNullWithMessage(null, "gone") }.message)
        val failure = IllegalStateException()
        // Throwable.addSuppressed throws on self-suppression, so passing the same throwable must
        // be skipped; only "later" is recorded.
        AppUtils.addSuppressedThrowable(failure, failure)
        AppUtils.addSuppressedThrowable(failure, RuntimeException("later"))
        assertEquals("later", failure.suppressed.single().message)
        // A primitive Kotlin class maps to its boxed Java class, and other classes come back
        // unchanged.
        assertEquals(Integer::class.java, AppUtils.toBoxedClass(Int::class))
        assertEquals(String::class.java, AppUtils.toBoxedClass(String::class))

        val bundle = Bundle().apply { putParcelable("intent", Intent("go")) }
        assertEquals("go", (AppUtils.getParcelableCompat(bundle, "intent", Intent::class.java) as Intent).action)
        // A stored value of another class gives null, not a ClassCastException.
        assertNull(AppUtils.getParcelableCompat(bundle, "intent", Uri::class.java))
        // A stored ByteArray is read back as an equal copy, so a caller cannot change the stored
        // value.
        val stored = byteArrayOf(1, 2)
        val values = PreferenceValues(mapOf(PreferenceKey<ByteArray>("b") to stored))
        val read = AppUtils.getValueOrDefault(values, PreferenceKey<ByteArray>("b"), null) as ByteArray
        assertNotSame(stored, read)
        assertArrayEquals(stored, read)
        assertEquals("none", AppUtils.getValueOrDefault(values, PreferenceKey<String>("s"), "none"))
    }

    @Test
    fun coroutineHelpers() {
        val plain = InterceptableContinuation(emptyMap())
        // With no interceptor in the context, the continuation itself is returned.
        assertSame(plain, AppUtils.wrapContinuation(plain))
        val dispatcher = Dispatcher()
        val intercepted = InterceptableContinuation(mapOf(Interceptor.KEY to dispatcher))
        val wrapped = AppUtils.wrapContinuation(intercepted) as DispatchingContinuation<*>
        assertSame(dispatcher, wrapped.dispatcher)
        // The wrapper is cached, so wrapping the same continuation again gives the same
        // DispatchingContinuation.
        assertSame(wrapped, AppUtils.wrapContinuation(intercepted))

        val done = ScopedCoroutine<Any?>()
        assertEquals("v", AppUtils.invokeSuspendBlock(done, done, BinaryFunction { _, _ -> "v" }))
        // The block's result is returned as it is, even the WAITING_CHILDREN and
        // COROUTINE_SUSPENDED markers, and its exception propagates.
        assertSame(JobStates.WAITING_CHILDREN, AppUtils.invokeSuspendBlock(done, done, BinaryFunction { _, _ -> JobStates.WAITING_CHILDREN }))
        assertSame(SuspendState.COROUTINE_SUSPENDED, AppUtils.invokeSuspendBlock(done, done, BinaryFunction { _, _ -> SuspendState.COROUTINE_SUSPENDED }))
        assertThrows(IllegalStateException::class.java) { AppUtils.invokeSuspendBlock(done, done, BinaryFunction { _, _ -> throw IllegalStateException() }) }
        val parent = ScopedCoroutine<Any?>().apply { activeChildren = 1 }
        // With an active child, the block's "v" is held back and COROUTINE_SUSPENDED is returned.
        assertSame(SuspendState.COROUTINE_SUSPENDED, AppUtils.invokeSuspendBlock(parent, parent, BinaryFunction { _, _ -> "v" }))
    }

    @Test
    fun fieldDescriptors() {
        val named = FieldDescriptor("id", mapOf("tag" to 1))
        assertEquals(named, FieldDescriptor("id", mapOf("tag" to 1)))
        assertEquals(named.hashCode(), FieldDescriptor("id", mapOf("tag" to 1)).hashCode())
        // of("id") has no properties, so it is not equal to the descriptor tagged 1.
        assertNotEquals(named, FieldDescriptor.of("id"))
        // toString lists only the property values, not their keys.
        assertEquals("FieldDescriptor{name=id, properties=[1]}", named.toString())
    }

    @Test
    fun transportSchedulingAndDeferredRunnables() {
        // The backend appends "+meta", so the stored payload proves the event went through the
        // backend before storage.
        val scheduler = DefaultScheduler(mapOf("cct" to TransportBackend { EventInternal(it.payload + "+meta") }))
        val known = TransportContext("cct")
        val heard = mutableListOf<Exception?>()
        val callback = TransportScheduleCallback { heard.add(it) }
        PushRegistrationTask(scheduler, known, callback, EventInternal("event")).run()
        assertEquals(listOf("event+meta"), scheduler.storedEvents[known]!!.map { it.payload })
        // An unknown context stores nothing, and its callback gets IllegalArgumentException
        // instead of null.
        PushRegistrationTask(scheduler, TransportContext("missing"), callback, EventInternal("event")).run()
        assertEquals(setOf(known), scheduler.storedEvents.keys)
        assertNull(heard[0])
        assertTrue(heard[1] is IllegalArgumentException)
        // Both values only need to run without throwing.
        DeferredRunnable(0).run()
        DeferredRunnable(1).run()
    }
}
