package com.peltanor.pro

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import app.web.MainWebViewClient
import com.peltanor.pro.ui.main.MainActivity
import com.peltanor.pro.ui.splash.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** Starts the app as the launcher does and drives its WebView the way a page would. */
object AppHarness {
    val app get() = RuntimeEnvironment.getApplication()

    fun setOnline(online: Boolean): NetworkCapabilities {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).run {
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return caps
    }

    /** Launches SplashActivity and starts the MainActivity intent that it sends. */
    fun launch(online: Boolean = true, link: String? = null): ActivityController<MainActivity> {
        setOnline(online)
        val launcher = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }

    fun start(online: Boolean = true, link: String? = null): MainActivity = launch(online, link).get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val MainActivity.web: WebView get() = binding.webView
    val MainActivity.shadowWeb: ShadowWebView get() = shadowOf(binding.webView)
    val MainActivity.client get() = shadowWeb.webViewClient as MainWebViewClient

    /** The page at [url] starts and finishes loading. */
    fun MainActivity.pageLoads(url: String) {
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
        idle()
    }

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    fun visible(view: View) = view.visibility == View.VISIBLE

    fun MainActivity.screen() = when {
        visible(binding.splashContent.root) -> "splash"
        visible(binding.offlineContent.root) -> "offline"
        visible(binding.errorContent.root) -> "error"
        else -> "content"
    }

    fun findText(root: View, text: String): TextView? = when (root) {
        is TextView -> root.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }
}
