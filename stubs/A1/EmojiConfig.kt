// Stand-in for Emoji2's font config lookup (O5) and its load callback (P5), used by TaskRunnable kind 3; finds no font provider.
package A1

class O5(val b: Any?) {
    companion object {
        fun a(context: Any?): O5? = null
    }
}

abstract class P5 {
    abstract fun a(t: Throwable)
}
