package app.webview

import app.logging.Log2

/** Worker: kind 0 registers the token with the backend, kind 1 unregisters it. */
class DeviceRequestTask(
    private val registrar: DeviceRegistrar,
    private val token: String,
    private val csrfToken: String?,
    private val csrfHeader: String?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                try {
                    registrar.registerDevice(token, csrfToken, csrfHeader)
                } catch (e: Exception) {
                    Log2.logger.warnWithThrowable(e, "Device register failed")
                }
                registrar.lastAttemptMillis.set(System.currentTimeMillis())
                registrar.inProgress.set(false)
            }
            else -> try {
                registrar.unregisterDevice(token, csrfToken, csrfHeader)
            } catch (e: Exception) {
                Log2.logger.warnWithThrowable(e, "Device unregister failed")
            }
        }
    }
}
