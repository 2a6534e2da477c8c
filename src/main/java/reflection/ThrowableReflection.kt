package reflection

import java.lang.reflect.Method

object ThrowableReflection {
    /** Throwable.addSuppressed, looked up where the platform may lack it, or null. */
    @JvmField
    val addSuppressed: Method? = Throwable::class.java.methods
        .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.contentEquals(arrayOf(Throwable::class.java)) }
}
