// Stand-in for Google data transport's DefaultScheduler (b_2) and its scheduling runnable (a_2); knows no backends.
package Z0

import java.util.logging.Logger

class b_2 {
    val c = Backends()
    val e: Any? = null

    class Backends {
        fun a(name: String?): Any? = null
    }

    companion object {
        @JvmField
        val f: Logger = Logger.getLogger(b_2::class.java.name)
    }
}

class a_2(val scheduler: b_2, val context: U0.j, val event: Any?, val kind: Int) : Runnable {
    override fun run() = Unit
}
