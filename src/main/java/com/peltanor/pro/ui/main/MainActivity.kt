/*
 * Hosts the app's single WebView screen and switches it between five views: the splash, the page
 * content, a loading shimmer, an error panel and an offline panel. onCreate builds the helpers,
 * configures the WebView, installs the JavaScript bridge and clients, then picks a start URL from
 * the intent, the saved last page or the login URL, and loads it unless the device is offline.
 * Every load goes through loadUrl, which upgrades the URL with UrlPolicy and, for masked loads,
 * hides the content and posts a timeout task on mainHandler. showError, showOfflineState and
 * showContent later swap the panels, and the first two cancel that timeout and any pending hide.
 * Many fields are public, and several handler objects receive this activity as a constructor
 * argument.
 */
package com.peltanor.pro.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import main.handlers.ActivityCallback
import main.handlers.ClickHandler
import main.handlers.DelayedTask
import main.handlers.DownloadRequestHandler
import main.handlers.LifecycleObserverJob
import main.handlers.ResultHandler
import com.peltanor.pro.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import app.ui.main.ConnectivityObserver
import app.network.ConnectivityMonitor
import databinding.MainBinding
import app.webview.DeviceRegistrar
import errors.LoadError
import files.FileChooserHandler
import kotlinx.coroutines.launch
import splash.ProgressState
import timber.log.Timber
import util.IntentLinks
import app.web.JsBridge
import app.web.MainWebViewClient
import app.web.UrlCategory
import app.web.UrlPolicy
import app.web.WebAppChromeClient
import java.io.File

/**
 * The suppression covers the lint warning for turning on JavaScript in configureWebView.
 */
@Suppress("SetJavaScriptEnabled")
class MainActivity : AppCompatActivity() {

    // ── View binding ───────────────────────────────────────────────────────────

    lateinit var binding                      : MainBinding

    // ── Helpers ────────────────────────────────────────────────────────────────

    lateinit var connectivityMonitor          : ConnectivityMonitor
    private lateinit var urlLoader            : ConnectivityObserver
    lateinit var fileChooserHandler           : FileChooserHandler
    lateinit var settings                     : ConnectivityMonitor
    lateinit var jsBridge                     : JsBridge
    lateinit var deviceTokenRegistrar         : DeviceRegistrar
    private lateinit var webViewClient        : MainWebViewClient

    // ── State ──────────────────────────────────────────────────────────────────

    private var errorState              : LoadError? = null
    /**
     * This class only ever sets this to true, when onCreate or reload shows the offline panel.
     */
    var offlineShown                    = false
    var pendingQrCallback               : String? = null
    var pendingPermissionRequest        : PermissionRequest? = null
    var pendingReload                   = false
    var showSplash                      = true
    var tokenRegistered                 = false
    /**
     * Holds the ProgressState built in configureSplash; hideSplash clears it after stopping it, so
     * any later hideSplash call has no animator to stop.
     */
    var splashAnimator                  : ProgressState? = null
    /**
     * -1 means unset. showLoadingIndicator uses any value of 0 or more in place of the dimension
     * resource, so 0 is a real override that gives a zero margin.
     */
    var customTopMargin                 = -1
    var customBottomMargin              = -1
    var maskActive                      = false
    private var scrollLocked            = false
    var scrollLockedFlag                = false
    /**
     * Delayed tasks are posted on the main looper so they can touch views. timeoutRunnable and
     * hideRunnable keep the posted runnables so cancelTimeout and cancelPendingHide can remove
     * them.
     */
    val mainHandler                     = Handler(Looper.getMainLooper())
    var hideRunnable                    : Runnable? = null
    var timeoutRunnable                 : Runnable? = null

    // ── Activity result launchers ──────────────────────────────────────────────

    val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Launchers are registered as field initialisers, so they exist before the activity starts,
     * which the Activity Result API requires.
     */
    val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ResultHandler(this, 1))

    val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultHandler(this, 2))

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding is inflated first because every configure method below dereferences it.
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialise helpers
        settings            = ConnectivityMonitor(this)
        deviceTokenRegistrar = DeviceRegistrar(settings)
        connectivityMonitor = ConnectivityMonitor(this)
        urlLoader           = ConnectivityObserver(this)
        fileChooserHandler  = FileChooserHandler(this)

        // configureJsBridge assigns webViewClient, which loadUrl dereferences, so both must run
        // before the first load below.
        configureWebView()
        configureJsBridge()
        configureSplash()
        warnIfInsecureDevice()
        configureListeners()

        // While the error or offline panel is up, or the WebView has no history, Back asks to exit
        // instead of navigating the hidden WebView.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isOverlayVisible() || !binding.webView.canGoBack()) {
                    showExitDialog()
                } else {
                    binding.webView.goBack()
                }
            }
        })

        // The one connectivity collector: offline shows the offline screen, and the first online
        // signal after it reloads once (ConnectivityObserver).
        lifecycleScope.launch { LifecycleObserverJob(this@MainActivity)() }

        requestRuntimePermissions()
        fetchFcmToken()

        // Precedence: a link in the launching intent wins, then the saved last page, then
        // loginUrl. The saved URL is upgraded to https, and the original is kept if upgradeToHttps
        // returns null.
        val startUrl = IntentLinks.urlFromIntent(intent)
            ?: getLastVisitedUrl()?.let { last ->
                UrlPolicy.upgradeToHttps(last) ?: last
            }
            ?: UrlPolicy.loginUrl

        // When offline at launch, hideSplash(false) starts a fade, but showOfflineState then calls
        // hideSplash(immediate = true), which cancels that fade and hides the splash at once.
        if (!connectivityMonitor.isOnline()) {
            hideSplash(false)
            showOfflineState()
            offlineShown = true
        } else {
            // An online start uses an unmasked load, so the content is shown straight away.
            loadUrl(startUrl, showMask = false)
        }
    }

    override fun onDestroy() {
        // Posted runnables are removed first, so no delayed task runs against views that are being
        // torn down.
        cancelTimeout()
        cancelPendingHide()
        if (::jsBridge.isInitialized) {
            jsBridge.currentHolder = null
        }
        // qrResultHandler is held on the JsBridge class and references this activity through
        // ActivityCallback, so it must be cleared here.
        JsBridge.qrResultHandler = null
        // A pending file-chooser callback is answered with null, which the WebView treats as a
        // cancelled pick.
        fileChooserHandler.filePathCallback?.onReceiveValue(null)
        fileChooserHandler.filePathCallback = null
        // Teardown order: stop the load, blank the page, remove the bridge, then destroy. destroy
        // comes last because a destroyed WebView must not be called again.
        binding.webView.apply {
            stopLoading()
            loadUrl("about:blank")
            removeJavascriptInterface("PeltanorNative")
            destroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent)
        // Only intents that carry a link trigger a load; any other intent leaves the current page
        // as it is.
        IntentLinks.urlFromIntent(intent)?.let { url -> loadUrl(url, showMask = false) }
    }

    override fun onPause() {
        binding.webView.onPause()
        // Flushing writes the session's cookies to storage while the activity is paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
    }

    // ── WebView setup ──────────────────────────────────────────────────────────

    private fun configureWebView() {
        val webView = binding.webView
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.settings.apply {
            javaScriptEnabled                = true
            domStorageEnabled                = true
            loadsImagesAutomatically         = true
            useWideViewPort                  = true
            loadWithOverviewMode             = true
            setSupportZoom(false)
            builtInZoomControls              = false
            displayZoomControls              = false
            // New windows are off and script cannot open them, so window.open calls stay inside
            // this one WebView.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = true
            allowFileAccess                  = false
            allowContentAccess               = true
            allowFileAccessFromFileURLs      = false
            allowUniversalAccessFromFileURLs = false
            // With MIXED_CONTENT_NEVER_ALLOW, http subresources on https pages are never loaded.
            mixedContentMode                 = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode                        = WebSettings.LOAD_DEFAULT
            // A token is appended to the stock user agent, which stays intact; the result is
            // logged at the end of this method.
            userAgentString                  = userAgentString + " PeltanorProAndroid/1.0.19"

            // safeBrowsingEnabled exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
            // Force dark is switched off so the page's own colours apply. The feature check comes
            // first because setForceDark throws on WebView builds that lack it.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                @Suppress("DEPRECATION")
                WebSettingsCompat.setForceDark(
                    this,
                    WebSettingsCompat.FORCE_DARK_OFF
                )
            }
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are a per-WebView setting, so this WebView is passed in.
            setAcceptThirdPartyCookies(webView, true)
        }

        Timber.d("WebView configured; UA=%s", webView.settings.userAgentString)
    }

    // ── JS bridge ──────────────────────────────────────────────────────────────

    private fun configureJsBridge() {
        jsBridge = JsBridge(this, binding.webView, ConnectivityObserver(this))
            .apply { currentHolder = ConnectivityObserver(this@MainActivity) }

        jsBridge.pendingHolder = ConnectivityObserver(this)

        // The bridge is exposed to page script under this name, and onDestroy removes the same
        // name.
        binding.webView.addJavascriptInterface(jsBridge, "PeltanorNative")

        JsBridge.qrResultHandler = ActivityCallback(this, 0)

        webViewClient = MainWebViewClient(
            ConnectivityObserver(this),
            ActivityCallback(this, 1)
        )

        // The client is also kept in a field so loadUrl can reset its mainFrameFailed latch before
        // each load.
        binding.webView.webViewClient  = webViewClient
        binding.webView.webChromeClient = WebAppChromeClient(ConnectivityObserver(this))

        binding.webView.setDownloadListener(DownloadRequestHandler(this))
    }

    // ── Splash setup ───────────────────────────────────────────────────────────

    private fun configureSplash() {
        binding.splashContent.versionText.text = getString(R.string.footer_version, "1.0.19")

        val logo     = binding.splashContent.logoContainer.logo
        val progress = binding.splashContent.logoContainer.progress
        // The animator is put into a known resting state: stopped, fully opaque, unit scale, no
        // offset, step 0, and determinate progress at 0. Three pulses are then added: scale 1 to
        // 1.08 on both axes and alpha 0.72 to 1.
        val animator = ProgressState(logo, progress)
        animator.stop()
        animator.running = false
        logo.alpha        = 1f
        logo.scaleX       = 1f
        logo.scaleY       = 1f
        logo.translationY = 0f
        animator.step = 0
        progress.isIndeterminate = false
        progress.setProgressCompat(0, false)
        animator.addPulse(View.SCALE_X, 1f,    1.08f)
        animator.addPulse(View.SCALE_Y, 1f,    1.08f)
        animator.addPulse(View.ALPHA,   0.72f, 1f)
        splashAnimator = animator
    }

    // ── Event wiring ───────────────────────────────────────────────────────────

    private fun configureListeners() {
        binding.errorContent.retryButton.setOnClickListener(ClickHandler(this, 2))
        binding.errorContent.secondaryButton.setOnClickListener(ClickHandler(this, 3))
        binding.offlineContent.retryButton.setOnClickListener(ClickHandler(this, 0))
        binding.offlineContent.settingsButton.setOnClickListener(ClickHandler(this, 1))

        binding.swipeRefresh.setColorSchemeResources(R.color.loading_primary)
        // Returning true tells SwipeRefreshLayout that the child can still scroll up, so
        // pull-to-refresh cannot start while the error or offline panel is visible.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> isOverlayVisible() }
        // A pull calls reload, which shows the offline panel when offline and otherwise makes a
        // masked load.
        binding.swipeRefresh.setOnRefreshListener { reload() }
    }

    private fun showExitDialog() {
        // The positive button finishes the activity; the negative button has no listener and only
        // dismisses the dialog.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.exit_dialog_title)
            .setMessage(R.string.exit_dialog_message)
            .setPositiveButton(R.string.exit_dialog_positive) { _, _ -> finish() }
            .setNegativeButton(R.string.exit_dialog_negative, null)
            .create()
            .show()
    }

    /**
     * A repeated lock still disables the refresh layout again, while a repeated unlock does
     * nothing. A new lock also stops any refresh spinner that is running.
     */
    fun setScrollLocked(locked: Boolean) {
        if (scrollLocked == locked) {
            if (locked) binding.swipeRefresh.isEnabled = false
            return
        }
        scrollLocked = locked
        if (locked) {
            binding.swipeRefresh.isRefreshing = false
            binding.swipeRefresh.isEnabled    = false
            Timber.d("Overlay scroll lock ON \u2014 pull-to-refresh disabled")
        } else {
            binding.swipeRefresh.isEnabled = true
            Timber.d("Overlay scroll lock OFF \u2014 pull-to-refresh enabled")
        }
    }

    /**
     * Only the error and offline panels count as overlays; the splash and the loading shimmer do
     * not.
     */
    fun isOverlayVisible(): Boolean =
        binding.errorContent.root.isVisible || binding.offlineContent.root.isVisible

    private fun warnIfInsecureDevice() {
        val rooted   = isRooted()
        val debugged = Debug.isDebuggerConnected()

        // The check only shows a long snackbar and logs; the app carries on either way.
        if (rooted || debugged) {
            Snackbar.make(
                binding.root,
                getString(R.string.security_device_warning),
                Snackbar.LENGTH_LONG
            ).show()
            Timber.w("Device security warning rooted=%s debugger=%s", rooted, debugged)
        }
    }

    /**
     * First checks fixed su paths, then looks for su in each PATH directory. A null PATH makes the
     * second check compare null == true, which gives false.
     */
    private fun isRooted(): Boolean =
        listOf(
            "/system/app/Superuser.apk",
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/data/local/su"
        ).any { File(it).exists() } ||
                System.getenv("PATH")
                    ?.split(":")
                    ?.any { File(it, "su").exists() } == true

    /**
     * The request is made only on API 33 and up when the permission is not yet granted, and its
     * launcher ignores the result.
     */
    private fun requestRuntimePermissions() {
        // Notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun fetchFcmToken() {
        try {
            // The catch covers anything thrown synchronously, such as getInstance failing when
            // Firebase is not initialised. The token result itself goes to the ResultHandler.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(ResultHandler<Any?>(this, 0))
        } catch (e: Throwable) {
            Timber.w(e, "Firebase not configured")
        }
    }

    // ── Navigation ─────────────────────────────────────────────────────────────

    fun loadUrl(url: String, showMask: Boolean) {
        // The upgraded URL is used for the log, the timeout task and the actual load.
        val upgraded = UrlPolicy.upgradeToHttps(url) ?: url
        val needsMask = showMask || isOverlayVisible()
        Timber.i("Loading url=%s mask=%s", upgraded, needsMask)

        // A load is unmasked only when the caller asks for no mask and no overlay is showing. For
        // example, onNewIntent passes showMask = false, but if the error panel is visible this
        // branch is skipped and the load is masked.
        if (!showMask && !isOverlayVisible()) {
            maskActive = false
            setContentVisible(true)
            showContent()
        } else {
            // Masked load: content stays hidden while the page loads.
            maskActive = true
            // Hiding the content also stops the WebView, and this happens before webView.loadUrl
            // below, so the stop hits the previous load, not this one.
            setContentVisible(false)
            setButtonsEnabled(false)
            // Any earlier timeout is removed before a new one is armed, so at most one DelayedTask
            // is pending; it fires after LOAD_TIMEOUT_MS (15 s) unless it is cancelled first.
            cancelTimeout()
            val task = DelayedTask(this, upgraded, 0)
            mainHandler.postDelayed(task, LOAD_TIMEOUT_MS)
            timeoutRunnable = task
        }
        // The main-frame failure latch is reset before every load, masked or not.
        webViewClient.mainFrameFailed = false
        binding.webView.loadUrl(upgraded)
    }

    fun reload() {
        // When offline, no load is attempted at all.
        if (!connectivityMonitor.isOnline()) {
            showOfflineState()
            offlineShown = true
            return
        }
        // A blank URL or about:blank is treated as having no current page.
        val current = binding.webView.url
            ?.takeUnless { it.isBlank() || it == "about:blank" }
        // The current URL is kept only if it is a page request or classified as APP. For example,
        // an outside link falls through to the last visited page, then to loginUrl.
        val target = current
            ?.takeIf { UrlPolicy.isPageRequest(it) || UrlPolicy.classify(it) == UrlCategory.APP }
            ?: getLastVisitedUrl()
            ?: UrlPolicy.loginUrl
        // Reloads are always masked.
        loadUrl(target, showMask = true)
    }

    /**
     * Reads the URL saved under last_visited_url and drops any value that UrlPolicy does not treat
     * as a page request.
     */
    fun getLastVisitedUrl(): String? =
        settings.prefs.getString("last_visited_url", null)
            ?.takeIf { UrlPolicy.isPageRequest(it) }

    // ── UI state transitions ───────────────────────────────────────────────────

    fun showContent() {
        // After both checks, errorState always ends as null, and both panels are hidden.
        setContentVisible(true)
        if (errorState == LoadError.OFFLINE) errorState = null
        binding.offlineContent.root.visibility = View.GONE
        if (errorState != LoadError.OFFLINE) errorState = null
        binding.errorContent.root.visibility = View.GONE
    }

    fun showLoadingIndicator() {
        // The shimmer is never shown over a visible splash.
        if (binding.splashContent.root.isVisible) return
        val topPx    = if (customTopMargin    >= 0) customTopMargin
        else resources.getDimensionPixelSize(R.dimen.loading_margin_top)
        val bottomPx = if (customBottomMargin >= 0) customBottomMargin
        else resources.getDimensionPixelSize(R.dimen.loading_margin_bottom)
        binding.loadingContent.root.apply {
            val mlp = layoutParams as? ViewGroup.MarginLayoutParams
            // layoutParams is reassigned, which triggers a relayout, only when a margin actually
            // changed.
            if (mlp != null && (mlp.topMargin != topPx || mlp.bottomMargin != bottomPx)) {
                mlp.topMargin    = topPx
                mlp.bottomMargin = bottomPx
                layoutParams     = mlp
            }
            // Cancelling any running fade-out from hideLoadingIndicator means its end action,
            // which only runs on normal completion, cannot hide the view being shown here.
            animate().cancel()
            alpha      = 1f
            visibility = View.VISIBLE
        }
        binding.loadingContent.shimmer.startShimmer()
    }

    fun hideLoadingIndicator() {
        val lr = binding.loadingContent.root
        // Fades out over LOADING_HIDE_MS, then sets GONE; an already hidden view is left
        // untouched.
        if (lr.isVisible) {
            lr.animate()
                .alpha(0f)
                .setDuration(LOADING_HIDE_MS)
                .withEndAction { lr.visibility = View.GONE }
                .start()
        }
    }

    /**
     * loadUrl disables these for masked loads; this method is the only way shown here to turn them
     * back on.
     */
    fun setButtonsEnabled(enabled: Boolean) {
        binding.errorContent.retryButton.isEnabled      = enabled
        binding.errorContent.secondaryButton.isEnabled  = enabled
        binding.offlineContent.retryButton.isEnabled    = enabled
        binding.offlineContent.settingsButton.isEnabled = enabled
    }

    fun setContentVisible(visible: Boolean) {
        binding.swipeRefresh.isVisible = visible
        if (!visible) {
            binding.webView.stopLoading()
        }
    }

    /**
     * Order: timers are cancelled, the splash is hidden at once, the shimmer fades, the content
     * hides, the error panel is cleared, and the offline panel is drawn on top with the spinner
     * stopped.
     */
    fun showOfflineState() {
        showSplash = false
        cancelTimeout()
        hideSplash(immediate = true)
        cancelPendingHide()
        hideLoadingIndicator()
        setContentVisible(false)
        errorState = LoadError.OFFLINE
        binding.errorContent.root.visibility   = View.GONE
        binding.offlineContent.root.visibility = View.VISIBLE
        binding.offlineContent.root.bringToFront()
        binding.swipeRefresh.isRefreshing = false
    }

    fun showError(error: LoadError) {
        // OFFLINE is handed to showOfflineState, so the error panel never shows it from here.
        if (error == LoadError.OFFLINE) { showOfflineState(); return }
        hideSplash(immediate = true)
        cancelTimeout()
        cancelPendingHide()
        hideLoadingIndicator()
        showSplash = false
        setContentVisible(false)
        errorState = error
        binding.offlineContent.root.visibility = View.GONE
        // The when covers every LoadError, so it always yields a title, message and icon. For
        // example, HTTP_BLOCKED gets the blocked strings with the logo, and TIMEOUT gets the
        // timeout strings with the offline icon.
        val (titleRes, messageRes, iconRes) = when (error) {
            LoadError.OFFLINE              -> Triple(R.string.error_offline_title,         R.string.error_offline_message,         R.drawable.offline)
            LoadError.AUTH_FAILED          -> Triple(R.string.error_auth_failed_title,     R.string.error_auth_failed_message,     R.drawable.logo)
            LoadError.GENERIC              -> Triple(R.string.error_failed_title,          R.string.error_failed_message,          R.drawable.logo)
            LoadError.HTTP_BLOCKED,
            LoadError.HTTP_NOT_FOUND       -> Triple(if (error == LoadError.HTTP_BLOCKED) R.string.error_blocked_title else R.string.error_not_found_title, if (error == LoadError.HTTP_BLOCKED) R.string.error_blocked_message else R.string.error_not_found_message, R.drawable.logo)
            LoadError.SESSION_EXPIRED      -> Triple(R.string.error_session_expired_title, R.string.error_session_expired_message, R.drawable.logo)
            LoadError.TIMEOUT              -> Triple(R.string.error_timeout_title,         R.string.error_timeout_message,         R.drawable.offline)
            LoadError.HTTP_5XX             -> Triple(R.string.error_server_title,          R.string.error_server_message,          R.drawable.logo)
        }

        binding.errorContent.apply {
            title.setText(titleRes)
            message.setText(messageRes)
            icon.setImageResource(iconRes)
            secondaryButton.visibility = View.VISIBLE
        }

        binding.errorContent.root.apply {
            visibility = View.VISIBLE
            // bringToFront draws the panel above its sibling views, including the offline panel.
            bringToFront()
        }
        hideLoadingIndicator()
        binding.swipeRefresh.isRefreshing = false
    }

    fun hideSplash(immediate: Boolean) {
        val splashRoot = binding.splashContent.root
        // The animator is detached before it is stopped, so it is stopped at most once across
        // calls.
        val animator   = splashAnimator.also { splashAnimator = null }
        animator?.stop()
        splashRoot.animate().cancel()
        // An immediate hide resets alpha to 1, so a later show of the splash is fully opaque.
        if (immediate) {
            splashRoot.isVisible = false
            splashRoot.alpha     = 1f
            return
        }
        // A non-immediate hide fades only a visible splash, over 320 ms with a (0.4, 0, 0.2, 1)
        // cubic curve, then marks it gone.
        if (!splashRoot.isVisible) return
        splashRoot.animate()
            .alpha(0f)
            .setDuration(SPLASH_HIDE_MS)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
            .withEndAction { splashRoot.isGone = true }
            .start()
    }

    /**
     * Does nothing when no timeout is pending, and clears the field so a removed task is not kept.
     */
    fun cancelTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    fun cancelPendingHide() {
        hideRunnable?.let { mainHandler.removeCallbacks(it) }
        hideRunnable = null
    }

    // ── Constants ──────────────────────────────────────────────────────────────

    companion object {
        const val DEFAULT_FLAG: Int = 0

        /**
         * Public because it sets how long a masked load may take before the DelayedTask posted in
         * loadUrl runs.
         */
        const val LOAD_TIMEOUT_MS = 15_000L
        /**
         * Fade lengths for the loading shimmer and the splash, in milliseconds.
         */
        private const val LOADING_HIDE_MS = 150L
        private const val SPLASH_HIDE_MS  = 320L
    }
}
