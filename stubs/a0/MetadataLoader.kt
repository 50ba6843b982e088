// Stand-in for Emoji2's metadata loader (r_2, i) and its load callback wrapper (l_2), used by TaskRunnable kind 3.
package a0

import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface i {
    fun a(callback: l_2)
}

class r_2 : i {
    val d = Any()
    var f: Executor? = null

    override fun a(callback: l_2) = Unit
}

class l_2(val callback: A1.P5, val executor: ThreadPoolExecutor)
