// Stand-in for Google data transport's TransportBackend, used by TaskRunnable kind 2.
package S0

interface c_2 {
    fun a(event: U0.i): Any?
}
