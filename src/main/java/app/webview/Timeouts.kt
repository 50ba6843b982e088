package app.webview

object Timeouts {
    /** HTTP connect and read timeout, in seconds. */
    fun default(): Long = 15L
}
