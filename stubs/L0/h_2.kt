// Stand-in for core-splashscreen's KeepOnScreenCondition: a() is true while the splash must stay.
package L0

fun interface h_2 {
    fun a(): Boolean
}
