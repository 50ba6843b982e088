/*
 * Looks up Throwable.addSuppressed by reflection once, when the object is first used, and exposes
 * it, or null if the lookup throws.
 */
package app.reflect

import java.lang.reflect.Method

internal object ThrowableSuppression {

    private val addSuppressed: Method? = runCatching {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    }.getOrNull()

    init {
        // Looked up but the result is not kept
        Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }

    val addSuppressedMethod: Method?
        get() = addSuppressed

}
