package app.web

class ScrollLockTask(
    private val bridge: JsBridge,
    private val locked: Boolean,
    private val kind: Int,
) : Runnable {
    override fun run() = bridge.activity.setScrollLocked(locked)
}
