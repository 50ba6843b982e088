// Stand-in for Google data transport's SynchronizationGuard, used by TaskRunnable kind 2.
package b1

interface h_2 {
    fun k(section: Any?)
}
