/*
 * Holds an abstract base whose subclasses supply encoding, decoding, release, flush and client
 * construction, plus a companion of independent static helpers. The helpers cover array and range
 * argument checks, turning SVG-style path strings into PathNode arrays and comparing their shapes,
 * URL origin normalization, comparison and resolution, preference lookup with defaults, Bundle
 * parcelable reads across SDK levels, and coroutine continuation interception and completion. A
 * few helpers chain: parseSvgPath trims its number buffer with copyOfFloats, resolveBaseUrl checks
 * its result with isSameOrigin, which compares ports through getEffectivePort, and
 * buildClientWithCallbacks forwards to buildClient. The companion also keeps two mutable static
 * fields.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import callbacks.ConnectionListener
import client.ClientConfig
import com.google.android.gms.common.api.Api
import compat.BundleApi34
import connection.ConnectedCallback
import connection.FailureListener
import continuation.InterceptableContinuation
import coroutine.ContinuationHandle
import coroutine.Interceptor
import dispatch.DispatchingContinuation
import dispatch.ScopedCoroutine
import functions.BinaryFunction
import graphics.PathNode
import java.io.Serializable
import java.net.URI
import java.util.Locale
import jobs.Dispatcher
import jobs.FailedCompletion
import jobs.JobStates
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.math.min
import platform.SdkVersion
import prefs.PreferenceKey
import prefs.PreferenceValues
import reflection.ThrowableReflection
import suspension.SuspendState

/**
 * Subclasses must implement release, flush, encodeInto and decodeString, while the other instance
 * methods have defaults they may override.
 */
abstract class AppUtils {

    open fun onInitialize() {}

    /**
     * Reports disabled unless a subclass overrides it.
     */
    open fun isEnabled(): Boolean {
        return false
    }

    abstract fun release()

    abstract fun flush()

    abstract fun encodeInto(s: String, buffer: ByteArray, position: Int, limit: Int): Int

    @Throws(InvalidProtocolBufferException::class)
    abstract fun decodeString(buffer: ByteArray, position: Int, length: Int): String

    /**
     * The default always throws, so a subclass must override this for either client-building entry
     * point to return a client.
     */
    open fun buildClient(
        context: Context, looper: Looper, clientSettings: ClientConfig,
        apiOptions: Any, connectedListener: ConnectionListener, connectionFailedListener: ConnectionListener
    ): Api.Client {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    open fun buildClientWithCallbacks(
        context: Context, mainLooper: Looper, clientSettings: ClientConfig, options: Any,
        connectedListener: ConnectedCallback,
        connectionFailedListener: FailureListener
    ): Api.Client {
        // Both listeners are cast to ConnectionListener, so passing objects that do not implement
        // it fails here with ClassCastException before buildClient runs.
        return buildClient(
            context, mainLooper, clientSettings, options,
            connectedListener as ConnectionListener, connectionFailedListener as ConnectionListener
        )
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        @JvmField
        var appContext: Context? = null

        /**
         * Nullable, so it can be unset (null) as well as true or false.
         */
        @JvmField
        var enabledFlag: Boolean? = null

        @JvmStatic
        fun createUntilRange(start: Int, endExclusive: Int): IntRange {
            // The range excludes `endExclusive`, so (2, 5) gives 2..4. At Int.MIN_VALUE the
            // subtraction would wrap to Int.MAX_VALUE, so an empty range is returned instead.
            return if (endExclusive <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(
                start,
                endExclusive - 1
            )
        }

        /**
         * NaN fails both comparisons and is returned unchanged.
         */
        @JvmStatic
        fun clampUnit(value: Float): Float {
            return when {
                value < 0f -> 0f
                value > 1f -> 1f
                else -> value
            }
        }

        /**
         * Returns a new array of newLength that holds the leading source values and pads with
         * zeros; a 3-element source copied to length 5 ends in two 0f, while length 2 drops the
         * last value.
         */
        @JvmStatic
        fun copyOfFloats(source: FloatArray, newLength: Int): FloatArray {
            if (newLength < 0) {
                throw IllegalArgumentException()
            }
            val from = source.size
            if (from < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            val target = FloatArray(newLength)
            // Copies only as many values as both arrays can hold, so arraycopy never reads or
            // writes past either end.
            val length = min(from, newLength)
            System.arraycopy(source, 0, target, 0, length)
            return target
        }

        @JvmStatic
        fun requireNonNullWithMessage(obj: Any?, message: String?) {
            if (obj == null) {
                throw NullPointerException(message)
            }
        }

        /**
         * The bounds check runs first, so (-1, -3, 5) raises IndexOutOfBoundsException, not the
         * ordering error; (2, 1, 5) passes the bounds and then fails the ordering check.
         */
        @JvmStatic
        fun checkRangeBounds(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        /**
         * Checks only the first count slots; a count of 0 gives the empty range 0..-1 and checks
         * nothing, and a count above the array size throws ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        fun checkNotNullElements(array: Array<Any?>, count: Int) {
            for (index in 0..count - 1) {
                if (array[index] == null) {
                    throw NullPointerException("at index $index")
                }
            }
        }

        @JvmStatic
        fun addSuppressedThrowable(exception: Throwable, additionalException: Throwable) {
            // Throwable.addSuppressed rejects suppressing an exception into itself, so the same
            // instance is skipped and nothing is attached.
            if (exception !== additionalException) {
                val sdkVersion = SdkVersion.value
                // Below KITKAT the method is reached through reflection; an unknown (null) SDK
                // version takes the direct call.
                if (sdkVersion != null && sdkVersion < Build.VERSION_CODES.KITKAT) {
                    val addSuppressed = ThrowableReflection.addSuppressed
                    if (addSuppressed != null) {
                        addSuppressed.invoke(exception, additionalException)
                        return
                    }
                } else {
                    exception.addSuppressed(additionalException)
                    return
                }
            }
        }

        /**
         * Returns the cached intercepted continuation when one exists; otherwise builds it once
         * and stores it on the continuation so later calls return the same object.
         */
        @JvmStatic
        fun wrapContinuation(continuation: ContinuationHandle): ContinuationHandle {
            if (continuation is InterceptableContinuation) {
                val intercepted = continuation.intercepted
                if (intercepted != null) {
                    return intercepted
                }
                // With a Dispatcher under Interceptor.KEY the continuation is wrapped to run
                // through it; without one the continuation itself is cached and returned.
                val interceptor =
                    continuation.context().get(Interceptor.KEY) as Dispatcher?
                val interceptedContinuation: ContinuationHandle =
                    if (interceptor != null) DispatchingContinuation<Any?>(
                        interceptor,
                        continuation
                    ) else continuation
                continuation.intercepted = interceptedContinuation
                return interceptedContinuation
            }
            return continuation
        }

        @JvmStatic
        fun joinUrlPath(baseUrl: String?, path: String): String? {
            val uri = try {
                URI(baseUrl)
            } catch (t: Throwable) {
                return null
            }
            // rawPath can be null, as for opaque URIs, so it falls back to an empty string.
            val basePath = uri.rawPath.orEmpty()
            val query = uri.rawQuery?.let { "?$it" }.orEmpty()
            val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
            val base = basePath + query + fragment
            // Trailing slashes on path are removed because the base path supplies its own leading
            // slash.
            val prefix = path.trimEnd('/')
            val suffix = if (base.isEmpty()) "/" else base
            return prefix + suffix
        }

        /**
         * Falls back to defaultValue when the key is missing or maps to null.
         */
        @JvmStatic
        fun getValueOrDefault(entry: PreferenceValues, key: PreferenceKey<*>, defaultValue: Serializable?): Any? {
            val value = entry.map[key]
            return when {
                // Byte arrays are returned as copies so callers cannot change the stored array.
                value is ByteArray -> value.copyOf()
                value != null -> value
                else -> defaultValue
            }
        }

        /**
         * Always returns a new array of the same length, each element built by the PathNode
         * constructor from the node at the same index.
         */
        @JvmStatic
        fun deepCopyPath(source: Array<PathNode>): Array<PathNode> {
            return Array(source.size) { index ->
                PathNode(source[index])
            }
        }

        /**
         * Compares only structure: both arrays must be non-null, equally long, and match in
         * command type and parameter count at every index, while parameter values are ignored; two
         * nulls give false and two empty arrays give true.
         */
        @JvmStatic
        fun sameCommandShapes(left: Array<PathNode>?, right: Array<PathNode>?): Boolean {
            if (left != null && right != null) {
                if (left.size != right.size) {
                    return false
                }
                for (index in left.indices) {
                    if (left[index].type != right[index].type) {
                        return false
                    }
                    if (left[index].params.size != right[index].params.size) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        /**
         * Splits the string at each command letter and parses the numbers after it, so "M10-5"
         * becomes one node 'M' with [10, -5]. An empty string gives an empty array.
         */
        @JvmStatic
        fun parseSvgPath(value: String): Array<PathNode> {
            val result = ArrayList<PathNode>()
            var start = 0
            var end = 1
            // The first character is taken as a command, so scanning for the next letter starts at
            // index 1.
            while (end < value.length) {
                // Advance to the next command letter; 'e'/'E' belong to number exponents.
                while (end < value.length) {
                    val current = value[end].code
                    // The first product is at most zero only for codes 65 to 90 (A to Z), the
                    // second only for 97 to 122 (a to z).
                    if (((current - 90) * (current - 65) <= 0 || (current - 122) * (current - 97) <= 0) && current != 'e'.code && current != 'E'.code) {
                        break
                    }
                    end++
                }
                val group = value.substring(start, end).trim { it <= ' ' }
                if (group.isNotEmpty()) {
                    val params: FloatArray
                    // Close-path commands carry no numbers, so their text is not parsed.
                    if (group[0] == 'z' || group[0] == 'Z') {
                        params = FloatArray(0)
                    } else {
                        params = try {
                            // No group can hold more numbers than characters, so its length is a
                            // safe upper bound, trimmed later to the real count.
                            val results = FloatArray(group.length)
                            val groupLength = group.length
                            var count = 0
                            // Starts after the command letter.
                            var index = 1
                            while (index < groupLength) {
                                var afterExponent = false
                                var foundDot = false
                                var foundSeparator = false
                                // The separator character itself starts the next number.
                                var keepSeparator = false
                                var localIndex = index
                                while (localIndex < group.length) {
                                    val localChar = group[localIndex]
                                    when (localChar) {
                                        ' ', ',' -> {
                                            afterExponent = false
                                            foundSeparator = true
                                        }

                                        'e', 'E' -> {
                                            afterExponent = true
                                        }

                                        '-' -> {
                                            // A minus sign starts a new number unless it opens the
                                            // current token or follows an exponent marker, so
                                            // "1e-5" stays one number while "10-5" splits into 10
                                            // and -5.
                                            if (localIndex != index && !afterExponent) {
                                                foundSeparator = true
                                                keepSeparator = true
                                            }
                                            afterExponent = false
                                        }

                                        '.' -> {
                                            // A second decimal point starts a new number, so
                                            // "1.5.5" reads as 1.5 and .5.
                                            if (foundDot) {
                                                foundSeparator = true
                                                keepSeparator = true
                                            } else {
                                                foundDot = true
                                            }
                                            afterExponent = false
                                        }

                                        else -> {
                                            afterExponent = false
                                        }
                                    }

                                    if (foundSeparator) {
                                        break
                                    }

                                    localIndex++
                                }
                                // Adjacent separators such as ", " produce an empty token, which
                                // is skipped instead of parsed.
                                if (index < localIndex) {
                                    results[count] = group.substring(index, localIndex).toFloat()
                                    count++
                                }
                                // A minus sign or dot that split the token belongs to the next
                                // number and is kept; a space or comma is stepped over. At the end
                                // of the group this moves index past the length and ends the loop.
                                index = if (keepSeparator) localIndex else localIndex + 1
                            }
                            // Trims the buffer to the numbers actually found.
                            copyOfFloats(results, count)
                        } catch (exception: NumberFormatException) {
                            throw RuntimeException("error in parsing \"$group\"", exception)
                        }
                    }
                    result.add(PathNode(group[0], params))
                }
                // The next group begins at the letter that ended this one, and end moves past it
                // so the scan does not stop on that same letter.
                start = end
                end += 1
            }
            // A lone letter left at the end, such as the 'Z' in "M1 2Z" or the whole of "Z", is
            // never processed inside the loop, so it is added here with no parameters.
            if (end - start == 1 && start < value.length) {
                result.add(PathNode(value[start], FloatArray(0)))
            }
            return result.toTypedArray()
        }

        @JvmStatic
        fun normalizeOrigin(origin: String): String? {
            val uri = try {
                URI(origin)
            } catch (t: Throwable) {
                null
            } ?: return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") {
                return null
            }
            // Rejects URLs with no host and URLs carrying user info.
            if (uri.host == null || uri.userInfo != null) {
                return null
            }
            val host = uri.host.lowercase(Locale.ROOT)
            // A port is kept only when written; a default port is not added.
            val port = if (uri.port >= 0) ":${uri.port}" else ""
            return "$scheme://$host$port"
        }

        @JvmStatic
        fun isSameOrigin(origin: String, candidate: String?): Boolean {
            val left = try {
                URI(origin)
            } catch (t: Throwable) {
                null
            } ?: return false

            val right = try {
                URI(candidate)
            } catch (t: Throwable) {
                null
            }
            // Only the candidate must be absolute and free of user info; a null or unparseable
            // candidate gives false.
            if (right == null || !right.isAbsolute || right.userInfo != null) {
                return false
            }
            if (right.scheme != left.scheme) {
                return false
            }
            if (right.host != left.host) {
                return false
            }
            return getEffectivePort(right) == getEffectivePort(left)
        }

        /**
         * Falls back to 443 for https and 80 for http; -1 means no port is known.
         */
        @JvmStatic
        fun getEffectivePort(uri: URI): Int = when {
            uri.port >= 0 -> uri.port
            uri.scheme == "https" -> 443
            uri.scheme == "http" -> 80
            else -> -1
        }

        @JvmStatic
        fun resolveBaseUrl(normalizedBase: String, moduleBase: String?): String? {
            val baseUri = try {
                // Collapses trailing slashes into exactly one, so resolve treats the last path
                // segment as a directory instead of replacing it.
                URI("${normalizedBase.trimEnd('/')}/")
            } catch (t: Throwable) {
                return null
            }
            // A null or blank module base returns the base itself with a single trailing slash.
            if (moduleBase.isNullOrBlank()) {
                return "${baseUri.toString().trimEnd('/')}/"
            }
            val candidate = moduleBase.trim()
            val resolved = try {
                baseUri.resolve(candidate)
            } catch (t: Throwable) {
                return null
            }
            // Blocks relative or absolute module bases that would leave the base's scheme, host or
            // port.
            if (!isSameOrigin(baseUri.toString(), resolved.toString())) {
                return null
            }
            return resolved.toString()
        }

        /**
         * Maps a primitive class to its wrapper, so Int::class gives java.lang.Integer, and
         * returns any other class unchanged.
         */
        @JvmStatic
        fun toBoxedClass(value: KClass<*>): Class<*> {
            // The cast throws ClassCastException for a KClass that is not a
            // ClassBasedDeclarationContainer.
            val javaClass = (value as ClassBasedDeclarationContainer).jClass
            if (javaClass.isPrimitive) {
                when (javaClass.name) {
                    "boolean" -> return Boolean::class.javaObjectType
                    "byte" -> return Byte::class.javaObjectType
                    "char" -> return Char::class.javaObjectType
                    "short" -> return Short::class.javaObjectType
                    "int" -> return Int::class.javaObjectType
                    "float" -> return Float::class.javaObjectType
                    "long" -> return Long::class.javaObjectType
                    "double" -> return Double::class.javaObjectType
                    "void" -> return Void::class.java
                    else -> return javaClass
                }
            }
            return javaClass
        }

        /**
         * API 34 and above delegate to BundleApi34; older versions read the value untyped and
         * filter it by class.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun getParcelableCompat(bundle: Bundle, key: String?, clazz: Class<*>): Any? {
            if (Build.VERSION.SDK_INT >= 34) {
                return BundleApi34.getParcelable(bundle, key, clazz)
            }
            val parceledData = bundle.getParcelable<Parcelable>(key)
            // A missing key or a value of another type gives null.
            return if (clazz.isInstance(parceledData)) parceledData else null
        }

        /**
         * Runs block with receiver and completion and then settles completion from the outcome,
         * returning either the suspension marker or the unboxed final value.
         */
        @JvmStatic
        fun invokeSuspendBlock(
            completion: ScopedCoroutine<*>,
            receiver: ScopedCoroutine<*>,
            block: BinaryFunction<Any?, Any?, Any?>
        ): Any? {
            // A thrown exception becomes a FailedCompletion value so it passes through the same
            // completion path as a normal result.
            val result: Any? = runCatching { block.invoke(receiver, completion) }.getOrElse {
                FailedCompletion(it, false)
            }
            // A suspended block has not produced a result yet, so completion is left untouched.
            if (result === SuspendState.COROUTINE_SUSPENDED) {
                return result
            }
            // Completion waiting on children is reported to the caller as suspension.
            val state = completion.tryComplete(result)
            if (state === JobStates.WAITING_CHILDREN) {
                return SuspendState.COROUTINE_SUSPENDED
            }
            // A failed completion is rethrown with its original cause.
            if (state is FailedCompletion) {
                throw state.cause
            }
            // Any other state is unwrapped through JobStates.unbox before it is returned.
            return JobStates.unbox(state)
        }
    }
}
