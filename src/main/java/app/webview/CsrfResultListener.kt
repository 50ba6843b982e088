package app.webview

/** Hands the CSRF token and header read from the page to [callback]. */
class CsrfResultListener(private val callback: (String?, String?) -> Unit) {
    fun onResult(token: String?, header: String?) = callback(token, header)
}
