// Stand-in for Google data transport's DefaultScheduler (b_2), whose backend registry, guard and logger TaskRunnable kind 2 reads, and its critical section (a_2); knows no backends.
package Z0

import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.backends.BackendRegistry
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import java.util.logging.Logger

class b_2 {
    val c = BackendRegistry { null }
    val e: Any? = null

    companion object {
        @JvmField
        val f: Logger = Logger.getLogger(b_2::class.java.name)
    }
}

class a_2(val scheduler: b_2, val context: TransportContext, val event: Any?, val kind: Int) :
    SynchronizationGuard.CriticalSection<Any?> {
    override fun execute(): Any? = null
}
