/*
 * Routes each WebView navigation through UrlPolicy.classify. App and payment URLs load in place,
 * external and system URLs go to other activities, insecure ones are upgraded or blocked, and
 * dangerous ones are dropped. Page start and finish drive the host activity's timeout watchdog,
 * splash, loading indicator and mask, save the last visited page, and register or unlink the push
 * token around the home and login pages. The error callbacks share the mainFrameFailed latch. The
 * first one to fire sets it, stops loading, and either asks the host to retry or shows an error;
 * nothing in this class clears it again.
 */
package app.web

import main.handlers.DelayedTask
import main.handlers.ChromeInsetsCallback
import errors.LoadError
import tasks.UiTask
import app.ui.main.ConnectivityObserver
import app.urls.AppUrls
import app.webview.TokenUploadTask
import com.peltanor.pro.ui.main.MainActivity
import timber.log.Timber

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.edit

import java.net.URI

/**
 * Forwards WebView navigation and load events to the host activity, and latches the first
 * main-frame failure so later callbacks of that load cannot replace the error overlay.
 */
class MainWebViewClient(
    private val host: ConnectivityObserver,
    private val onUrlChanged: ((String?) -> Unit)?
) : WebViewClient() {

    // Set once a main-frame error occurs; later page callbacks are then ignored until
    // MainActivity.loadUrl clears it for the next load.
    // Prevents premature page-finished/hide-splash callbacks from overwriting the error overlay.
    var mainFrameFailed = false

    /**
     * Returns true when this client takes over the URL (opens it elsewhere, reloads it as HTTPS,
     * or drops it) and false to let the WebView load it itself; both shouldOverrideUrlLoading
     * overloads delegate here.
     */
    private fun handleNavigation(view: WebView, url: String): Boolean {
        Timber.d("Navigation request: %s", url)
        return when (val type = UrlPolicy.classify(url)) {
            UrlCategory.APP, UrlCategory.PAYMENT -> {
                Timber.d("Allow in WebView (%s): %s", type, url)
                false
            }
            UrlCategory.EXTERNAL -> {
                Timber.i("Open external browser: %s", url)
                val context = view.context
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // Android requires NEW_TASK to start an activity from a context that is not an
                    // Activity, and view.context is not guaranteed to be one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // When no app can open the URL it is only logged; true is still returned so
                    // the WebView does not load it either.
                    Timber.w(e, "No handler for url=%s", url)
                }
                true
            }
            UrlCategory.BLOCKED_INSECURE -> {
                // A non-null upgrade is loaded as a new navigation, which passes through this
                // method again; a null result reports HTTP_BLOCKED through retryLoad.
                val upgraded = UrlPolicy.upgradeToHttps(url)
                if (upgraded != null) {
                    Timber.i("Upgrading insecure redirect to HTTPS: %s → %s", url, upgraded)
                    view.loadUrl(upgraded)
                    true
                } else {
                    Timber.w("Blocked insecure URL: %s", url)
                    host.retryLoad(LoadError.HTTP_BLOCKED)
                    true
                }
            }
            UrlCategory.BLOCKED_DANGEROUS -> {
                // Dangerous URLs are consumed silently: nothing loads and no error is shown.
                Timber.w("Blocked dangerous URL: %s", url)
                true
            }
            UrlCategory.SYSTEM_HANDLER -> {
                Timber.i("System handler: %s", url)
                // Unlike the EXTERNAL branch, no NEW_TASK flag is added, and any failure is caught
                // and logged, not just ActivityNotFoundException.
                runCatching {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }.onFailure { Timber.w(it, "Failed system intent for %s", url) }
                true
            }
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // While the latch is set, history updates are not reported, so the failing URL is not
        // passed to onUrlChanged.
        if (!mainFrameFailed) {
            onUrlChanged?.invoke(url)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleNavigation(view, request.url.toString())
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return handleNavigation(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (mainFrameFailed) {
            Timber.d("Ignoring page start after main-frame failure: %s", url)
            return
        }
        // onUrlChanged may fire here and again from doUpdateVisitedHistory for the same page.
        onUrlChanged?.invoke(url)
        host.activity.apply {
            setScrollLocked(false)
            cancelTimeout()
            // The watchdog is re-armed on every page start, LOAD_TIMEOUT_MS after it, even when the
            // start is masked below. Cancelling first keeps at most one pending.
            timeoutRunnable = DelayedTask(this, url, 0).also {
                mainHandler.postDelayed(it, MainActivity.LOAD_TIMEOUT_MS)
            }
            // A masked start skips the splash and indicator handling below, but the watchdog armed
            // above stays pending.
            if (maskActive || isOverlayVisible()) {
                Timber.d("Page start masked by failure overlay: %s", url)
                return
            }

            // While the splash is up, the loading indicator is hidden at once because the splash
            // covers the load.
            if (showSplash) {
                cancelPendingHide()
                hideLoadingIndicator()
            } else {
                // On the home page the delayed task is scheduled unless a skip was requested.
                if (AppUrls.isAppHome(url)) {
                    cancelPendingHide()
                    // pendingReload is a one-shot skip: it is consumed here, so the next home-page
                    // start schedules the 280 ms UiTask again, kept in hideRunnable.
                    if (!pendingReload) {
                        mainHandler.postDelayed(UiTask(1, this).also { hideRunnable = it }, 280L)
                    } else {
                        pendingReload = false
                    }
                } else {
                    cancelPendingHide()
                    hideLoadingIndicator()
                }
            }
        }
        Timber.d("Page started: %s", url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Guard: if a main-frame error was already received during this page load,
        // do not proceed with showContent() / hideSplash() which would overwrite
        // the error overlay that showError() already placed on screen.
        if (mainFrameFailed) {
            Timber.d("Ignoring page finished after main-frame failure: %s", url)
            return
        }

        host.activity.apply {
            // A finished load stops the pull-to-refresh spinner and clears the watchdog, the
            // pending hide and the indicator before anything else.
            binding.swipeRefresh.isRefreshing = false

            cancelTimeout()
            cancelPendingHide()
            hideLoadingIndicator()

            // If mask was active and load succeeded → reveal WebView.
            if (maskActive) {
                Timber.d("Masked load succeeded — revealing WebView: %s", url)
                maskActive = false
                setButtonsEnabled(true)
                showContent()
            }

            // Measure header/footer insets of the loaded page.
            binding.webView.evaluateJavascript(
                "(function() {\n  var header = document.querySelector('.app-header');\n  var footer = document.querySelector('.bottom-nav')\n    || document.querySelector('.app-footer-copyright');\n  var headerH = header ? Math.ceil(header.getBoundingClientRect().bottom) : 0;\n  var footerH = footer\n    ? Math.ceil(window.innerHeight - footer.getBoundingClientRect().top)\n    : 0;\n  return JSON.stringify({\n    h: headerH,\n    f: footerH,\n    w: window.innerWidth || 0\n  });\n})();",
                ChromeInsetsCallback(this)
            )

            if (showSplash) {
                // An unfinished splash progress animation is forced to 100 so the bar shows
                // completion before the splash is hidden immediately.
                splashAnimator?.let { ps ->
                    if (!ps.completed) {
                        ps.progress = 100
                        ps.target.setProgress(100, false)
                    }
                }
                if (showSplash) {
                    showSplash = false
                    hideSplash(immediate = true)
                }
            }
            // Only URLs that isPageRequest accepts are saved under last_visited_url, for use
            // outside this class.
            if (url != null && UrlPolicy.isPageRequest(url)) {
                settings.prefs.edit { putString("last_visited_url", url) }
            }

            Timber.d("Page finished: %s", url)

            // Register FCM token only around successful login state transitions.
            // On app-open login page we should not register before user actually logs in.
            // On transition login -> dashboard we must register to link token to authenticated user.
            // On logout (dashboard -> /login) we unlink the cached token.
            if (AppUrls.isAppHome(url)) {
                // tokenRegistered latches the first home arrival. Going login to home registers
                // with force=true; loading home again does nothing until a login page resets the
                // flag.
                val wasRegistered = tokenRegistered
                tokenRegistered = true
                if (!wasRegistered) {
                    deviceTokenRegistrar.registerFcmToken(binding.webView, force = true)
                }
            } else if (url != null && !url.isBlank()) {
                val path = runCatching { URI(url).path }.getOrNull().orEmpty()
                val isLoginPage = path == "/login" || path.startsWith("/login/")
                // The flag is cleared before the upload. A missing or blank fcm_token skips the
                // unlink, and later login pages do nothing until home is reached again.
                if (isLoginPage && tokenRegistered) {
                    tokenRegistered = false
                    val registrar = deviceTokenRegistrar
                    val token = registrar.settings.prefs.getString("fcm_token", null)
                    if (token != null && !token.isBlank()) {
                        registrar.readCsrfFromWebView(binding.webView, TokenUploadTask(registrar, token, 1))
                    }
                }
            }
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Subresource failures are ignored, and only the first main-frame error of a load is
        // handled.
        if (!request.isForMainFrame) return
        if (mainFrameFailed) return
        mainFrameFailed = true
        // ERROR_HOST_LOOKUP becomes OFFLINE, ERROR_TIMEOUT becomes TIMEOUT,
        // ERROR_FAILED_SSL_HANDSHAKE becomes HTTP_BLOCKED, and any other code, such as
        // ERROR_BAD_URL, becomes GENERIC.
        val errorKind = when (error.errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP,
            WebViewClient.ERROR_CONNECT -> LoadError.OFFLINE
            WebViewClient.ERROR_TIMEOUT -> LoadError.TIMEOUT
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> LoadError.HTTP_BLOCKED
            else -> LoadError.GENERIC
        }
        Timber.e(
            "Web error code=%s desc=%s url=%s",
            error.errorCode,
            error.description,
            request.url
        )
        // Loading is stopped before retryLoad so the failed page cannot go on to fire later
        // callbacks.
        view.stopLoading()
        host.retryLoad(errorKind)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        if (!request.isForMainFrame) return
        if (mainFrameFailed) return
        // The latch is set before stopLoading, so the onPageFinished that may follow returns early
        // instead of revealing content over the error.
        mainFrameFailed = true
        Timber.e(
            "HTTP error status=%s url=%s",
            errorResponse.statusCode,
            request.url
        )
        view.stopLoading()
        val statusCode = errorResponse.statusCode
        // Unlike network errors, this branch does the UI cleanup itself and clears the mask
        // directly instead of going through retryLoad.
        host.activity.apply {
            binding.swipeRefresh.isRefreshing = false
            cancelTimeout()
            cancelPendingHide()
            hideLoadingIndicator()
            maskActive = false
            setButtonsEnabled(true)
            // An HTTP error shows its message directly rather than retrying. For example, 404 maps
            // to HTTP_NOT_FOUND, 503 to HTTP_5XX, and 403 to GENERIC.
            when {
                statusCode == 404 -> showError(LoadError.HTTP_NOT_FOUND)
                statusCode in 500..599 -> showError(LoadError.HTTP_5XX)
                else -> showError(LoadError.GENERIC)
            }
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError
    ) {
        // This callback has no main-frame check, so an SSL error on any request sets the latch and
        // stops the page. Once latched, the handler is still cancelled, so no connection is ever
        // allowed to proceed.
        if (mainFrameFailed) {
            handler.cancel()
            return
        }
        mainFrameFailed = true
        Timber.e(
            "SSL error: %s url=%s",
            error.primaryError,
            error.url
        )
        // Cancel loading - SSL errors should be stopped for security
        handler.cancel()
        view.stopLoading()
        host.retryLoad(LoadError.HTTP_BLOCKED)
    }

    /**
     * Legacy error callback without request details.
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        // The legacy callback carries no request, so every error it reports sets the latch. Its
        // code mapping matches the request-based overload, but stopLoading runs before the
        // mapping.
        if (mainFrameFailed) return
        mainFrameFailed = true
        Timber.e(
            "Legacy web error code=%s desc=%s url=%s",
            errorCode,
            description,
            failingUrl
        )
        view.stopLoading()
        val errorKind = when (errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP,
            WebViewClient.ERROR_CONNECT -> LoadError.OFFLINE
            WebViewClient.ERROR_TIMEOUT -> LoadError.TIMEOUT
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> LoadError.HTTP_BLOCKED
            else -> LoadError.GENERIC
        }
        host.retryLoad(errorKind)
    }
}
