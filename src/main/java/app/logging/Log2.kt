package app.logging

import java.util.concurrent.CopyOnWriteArrayList

/** Logging front: [logger] forwards every call to each AppLog planted in [trees]. */
object Log2 {
    /** The planted loggers; the Logcat writer is planted from the start. */
    val trees: MutableList<AppLog> = CopyOnWriteArrayList(listOf(AppLog(1)))

    val logger = AppLog(0)

    fun d(message: String, vararg args: Any?) = logger.debug(message, *args)

    fun i(message: String, vararg args: Any?) = logger.info(message, *args)

    fun w(message: String, vararg args: Any?) = logger.warn(message, *args)

    fun e(t: Exception, message: String, vararg args: Any?) = logger.errorWithException(t, message, *args)

    fun wt(t: Throwable?, message: String, vararg args: Any?) =
        if (t == null) logger.warn(message, *args) else logger.warnWithThrowable(t, message, *args)
}
