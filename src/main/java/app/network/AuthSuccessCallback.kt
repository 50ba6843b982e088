package app.network

import app.web.JsBridge

/** Tells the page's callback [callbackName] that biometric authentication succeeded. */
class AuthSuccessCallback(private val bridge: JsBridge, private val callbackName: String?) {
    fun onSuccess() = bridge.sendCallback(callbackName.orEmpty(), "authenticated", true)
}
