// Stand-in for Fragment's special-effects controller (X_2) and its effect (f_2), used by TaskRunnable's last kind; does nothing.
package f0

class f_2 {
    val c = Operation()

    class Operation {
        var a: Any? = null
    }
}

class X_2 {
    fun c(effect: f_2) = Unit
}
