package app.web

import kotlinx.coroutines.CompletableDeferred

/**
 * Function object keyed by [kind]. [KIND_AUTH_ERROR] reports an error message back to the
 * JS callback named by [arg]; any other kind completes [target] with null.
 */
class BridgeCallback(
    private val target: Any,
    private val kind: Int,
    private val arg: Any?,
) : (Any?) -> Unit {

    /**
     * For KIND_AUTH_ERROR, target must be a JsBridge, arg the callback name and value a String.
     * The error is always reported with success false.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            KIND_AUTH_ERROR -> {
                val msg = value as String
                (target as JsBridge).sendCallback(arg as String, msg, false)
            }
            else -> {
                (target as CompletableDeferred<Any?>).complete(null)
            }
        }
    }

    companion object {
        const val KIND_AUTH_ERROR = 0
    }
}
