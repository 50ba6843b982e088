package app.ui.main

import androidx.biometric.BiometricPrompt
import app.logging.Log2
import app.network.AuthSuccessCallback
import app.web.BridgeCallback

class BiometricAuthCallback(
    val successCallback: AuthSuccessCallback,
    val errorCallback: BridgeCallback,
    val owner: ConnectivityObserver,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        Log2.logger.warn("Biometric auth error code=%s msg=%s", errorCode, errString)
        // Hard errors pass the system's own message through unchanged.
        errorCallback.invoke(errString.toString())
    }

    override fun onAuthenticationFailed() {
        Log2.logger.warn("Biometric auth failed")
        // A rejected attempt leaves the prompt open for another try, so the page's callback waits
        // for the success or error that ends it.
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        Log2.logger.debug("Biometric auth succeeded")
        successCallback.onSuccess()
    }
}
