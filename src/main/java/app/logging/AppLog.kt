/*
 * Routes log calls by kind: kind 0 forwards each level call to every tree in Log2.trees, and any
 * other kind formats the message itself and writes it to Logcat through writeLog. A tag set in
 * currentTag on the calling thread applies to that thread's next writeLog only. Debug and info
 * calls on a non-zero kind are still formatted and then dropped. Only warnings and errors are
 * printed.
 */
package app.logging

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

class AppLog(val kind: Int) {
    /**
     * One-shot per-thread tag. writeLog reads and clears it on every call, so a set value labels
     * exactly one message. When it is unset, the tag "DemoApp" is used.
     */
    val currentTag = ThreadLocal<String>()

    // Kind 0 forwards every call to all planted loggers; any other kind writes to Logcat.
    fun debug(message: String, vararg args: Any?) {
        when (kind) {
            0 -> {
                for (tree in Log2.trees) {
                    tree.debug(message, *args)
                }
            }
            else -> writeLog(Log.DEBUG, null, message, *args)
        }
    }

    fun errorWithException(e: Exception, message: String, vararg args: Any?) {
        when (kind) {
            0 -> {
                for (tree in Log2.trees) {
                    tree.errorWithException(e, message, *args)
                }
            }
            else -> writeLog(Log.ERROR, e, message, *args)
        }
    }

    fun error(message: String, vararg args: Any?) {
        when (kind) {
            0 -> {
                for (tree in Log2.trees) {
                    tree.error(message, *args)
                }
            }
            else -> writeLog(Log.ERROR, null, message, *args)
        }
    }

    fun info(message: String, vararg args: Any?) {
        when (kind) {
            0 -> {
                for (tree in Log2.trees) {
                    tree.info(message, *args)
                }
            }
            else -> writeLog(Log.INFO, null, message, *args)
        }
    }

    /**
     * Builds the final text from the message, the args and the optional throwable's stack trace,
     * then prints it at the given priority.
     */
    fun writeLog(priority: Int, throwable: Throwable?, message: String, vararg args: Any?) {
        // The tag is cleared before the priority check, so a debug or info call also uses up a
        // pending tag even though it prints nothing.
        val capturedTag = currentTag.get()?.also { currentTag.remove() }
        val formattedMessage = when {
            message.isEmpty() -> {
                // An empty message with no throwable produces no output at all.
                if (throwable == null) return
                StringWriter(256).also { sw -> PrintWriter(sw, false).use(throwable::printStackTrace) }.toString()
            }
            args.isNotEmpty() -> {
                // Args are applied only when present. For example, warn("x=%d", 5) yields "x=5".
                val base = String.format(message, *args)
                throwable?.let {
                    val trace = StringWriter(256)
                    PrintWriter(trace, false).use(it::printStackTrace)
                    "$base\n$trace"
                } ?: base
            }
            else -> throwable?.let {
                val trace = StringWriter(256)
                PrintWriter(trace, false).use(it::printStackTrace)
                "$message\n$trace"
            } ?: message
        }

        when (kind) {
            // Kind 0 never formats here, because its public methods hand the call to the trees
            // instead. Reaching this branch with kind 0 throws.
            0 -> throw AssertionError()
            else -> {
                // Only warnings and errors reach Logcat.
                if (priority < Log.WARN) return
                // A throwable's stack trace is already part of formattedMessage.
                Log.println(priority, capturedTag ?: "DemoApp", formattedMessage)
            }
        }
    }

    fun warn(message: String, vararg args: Any?) {
        when (kind) {
            0 -> {
                for (tree in Log2.trees) {
                    tree.warn(message, *args)
                }
            }
            else -> writeLog(Log.WARN, null, message, *args)
        }
    }

    fun warnWithThrowable(throwable: Throwable, message: String, vararg args: Any?) {
        when (kind) {
            0 -> {
                for (tree in Log2.trees) {
                    tree.warnWithThrowable(throwable, message, *args)
                }
            }
            else -> writeLog(Log.WARN, throwable, message, *args)
        }
    }
}
