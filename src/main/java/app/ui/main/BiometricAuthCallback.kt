package app.ui.main

import androidx.biometric.BiometricPrompt.AuthenticationCallback as AuthCallback
import androidx.biometric.BiometricPrompt.AuthenticationResult as AuthResult
import app.logging.Log2
import app.network.AuthSuccessCallback
import app.web.BridgeCallback
import com.peltanor.pro.R

class BiometricAuthCallback(
    val successCallback: AuthSuccessCallback,
    val errorCallback: BridgeCallback,
    val owner: ConnectivityObserver,
) : AuthCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        Log2.forest.warn("Biometric auth error code=%s msg=%s", errorCode, errString)
        // Hard errors pass the system's own message through unchanged.
        errorCallback.invoke(errString.toString())
    }

    override fun onAuthenticationFailed() {
        Log2.forest.warn("Biometric auth failed")
        // A rejected attempt reaches the same error callback, but with the app's localized
        // fallback text.
        errorCallback.invoke(owner.activity.getString(R.string.fallback_auth_failed_message))
    }

    override fun onAuthenticationSucceeded(result: AuthResult) {
        Log2.forest.debug("Biometric auth succeeded")
        successCallback.onSuccess()
    }
}
