package app.webview

/** Takes the page's CSRF values and runs the backend call of [kind] on a worker thread. */
class TokenUploadTask(
    private val registrar: DeviceRegistrar,
    private val token: String,
    private val kind: Int,
) : (String?, String?) -> Unit {
    override fun invoke(csrfToken: String?, csrfHeader: String?) =
        Thread(DeviceRequestTask(registrar, token, csrfToken, csrfHeader, kind)).start()
}
