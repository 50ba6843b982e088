/*
 * Drives MainActivity as the launcher opens it, with its WebViewClient, buttons, connectivity
 * callback, pull-to-refresh and back handling, and checks which screen shows and which URL or
 * intent results. Each test starts after the login page has loaded and the notification permission
 * intent has been consumed, so started() only sees intents that the test itself causes. Timing
 * cases move the main looper's clock with idleFor. Screen state is read through AppHarness.screen,
 * error titles through title(), and loads through the shadow WebView's last loaded URL and
 * maskActive.
 */
package com.peltanor.pro

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.network.NetworkStateCallback
import com.peltanor.pro.AppHarness.client
import com.peltanor.pro.AppHarness.error
import com.peltanor.pro.AppHarness.pageLoads
import com.peltanor.pro.AppHarness.request
import com.peltanor.pro.AppHarness.screen
import com.peltanor.pro.AppHarness.shadowWeb
import com.peltanor.pro.AppHarness.web
import com.peltanor.pro.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Date

/** The main screen as the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val main = AppHarness.start().also {
        it.pageLoads("https://app-site.example/login")
        // Consumed here so that later started() calls return only intents the tests trigger.
        shadowOf(it).nextStartedActivity // the notification permission request
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun title() = main.binding.errorContent.title.text.toString()

    /**
     * Each call removes the intent it returns, so two calls in a row see different intents.
     */
    private fun started(): Intent? = shadowOf(main).nextStartedActivity

    // ── Page loading ───────────────────────────────────────────────────────────

    @Test
    fun maskedLoadHidesContentUntilPageFinishesAndWatchdogShowsTimeout() {
        // A masked load (true) hides the content until the page finishes.
        main.loadUrl("https://app-site.example/orders", true)
        assertFalse(main.binding.swipeRefresh.isShown)
        main.pageLoads("https://app-site.example/orders")
        assertTrue(main.binding.swipeRefresh.isShown)

        main.loadUrl("https://app-site.example/slow", true)
        // At 14 s the page is still shown as content, and by 15 s the watchdog has switched to the
        // timeout error, so its limit lies between the two.
        idleFor(14_000)
        assertEquals("content", main.screen())
        idleFor(1_000)
        assertEquals("error", main.screen())
        assertEquals(main.getString(R.string.error_timeout_title), title())
    }

    @Test
    fun finishedPageIsSavedButAssetIsNot() {
        val prefs = AppHarness.app.getSharedPreferences("settings", 0)
        main.pageLoads("https://app-site.example/orders")
        // A script asset finishing after the page does not overwrite the saved URL.
        main.pageLoads("https://app-site.example/js/app.js")
        assertEquals("https://app-site.example/orders", prefs.getString("last_visited_url", null))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun pageInsetsBecomeSkeletonMargins() {
        // The callback of the last evaluateJavascript call, which is the page-metrics query, is
        // kept so the test can feed it replies.
        val metrics = main.shadowWeb.lastEvaluatedJavascriptCallback
        main.web.right = 1080 // WebView hands its frame to the missing Chromium provider
        // The reply is a JSON string inside a JSON string. With a view width of 1080 and a page
        // width of 540 the scale is 2, so h 56 becomes 112 and f 48 becomes 96.
        metrics.onReceiveValue("\"{\\\"h\\\":56,\\\"f\\\":48,\\\"w\\\":540}\"")
        assertEquals(112, main.customTopMargin)
        assertEquals(96, main.customBottomMargin)
        // 0 keeps the old margin; without the page width the density (3.0) scales.
        metrics.onReceiveValue("\"{\\\"h\\\":0,\\\"f\\\":30}\"")
        assertEquals(112, main.customTopMargin)
        assertEquals(90, main.customBottomMargin)
        // Unparsable or null replies are ignored and leave the last margins in place.
        metrics.onReceiveValue("not json")
        metrics.onReceiveValue("null")
        assertEquals(90, main.customBottomMargin)
        main.showLoadingIndicator()
        val lp = main.binding.loadingContent.root.layoutParams as android.view.ViewGroup.MarginLayoutParams
        // showLoadingIndicator applies the stored top margin to the skeleton.
        assertEquals(112, lp.topMargin)
    }

    @Test
    fun homePageStartHidesSkeletonAfter280ms() {
        val skeleton = main.binding.loadingContent.root
        main.showLoadingIndicator()
        idleFor(10) // the shimmer's first frame moves the clock on
        // Starting the dashboard page schedules a hide runnable instead of hiding the skeleton at
        // once.
        main.client.onPageStarted(main.web, "https://app-site.example/dashboard", null)
        assertNotNull(main.hideRunnable)
        // The skeleton is still visible 200 ms after the start and gone 500 ms after it, and the
        // runnable is cleared once it runs.
        idleFor(200)
        assertTrue(AppHarness.visible(skeleton))
        idleFor(300)
        assertNull(main.hideRunnable)
        assertFalse(AppHarness.visible(skeleton))

        main.showLoadingIndicator()
        // Any other page schedules nothing, and the skeleton is already hidden 200 ms later.
        main.client.onPageStarted(main.web, "https://app-site.example/orders", null)
        assertNull(main.hideRunnable)
        idleFor(200)
        assertFalse(AppHarness.visible(skeleton))
    }

    // ── Navigation policy ──────────────────────────────────────────────────────

    @Test
    fun navigationPolicy() {
        val c = main.client
        // The app host and the payment host load inside the WebView, so the call returns false and
        // no activity starts.
        assertFalse(c.shouldOverrideUrlLoading(main.web, request("https://app-site.example/a")))
        assertFalse(c.shouldOverrideUrlLoading(main.web, "https://pay.paylink.example/p"))
        assertNull(started())

        // An https link to another host is handed to an outside activity with its URL as data.
        assertTrue(c.shouldOverrideUrlLoading(main.web, "https://news.example/story"))
        assertEquals("https://news.example/story", started()!!.dataString)

        // http on the app host is upgraded to https and loaded in the WebView.
        assertTrue(c.shouldOverrideUrlLoading(main.web, "http://app-site.example/b"))
        assertEquals("https://app-site.example/b", main.shadowWeb.lastLoadedUrl)

        // These schemes are consumed with nothing started and nothing opened.
        for (url in listOf("javascript:alert(1)", "data:text/html,x", "file:///etc/hosts", "content://x/y", "intent://x#Intent;end")) {
            assertTrue(c.shouldOverrideUrlLoading(main.web, url))
        }
        assertNull(started())

        // Phone, mail and SMS links are passed to the system with ACTION_VIEW.
        for (url in listOf("tel:123", "mailto:a@b.example", "sms:123")) {
            assertTrue(c.shouldOverrideUrlLoading(main.web, request(url)))
            assertEquals(Intent.ACTION_VIEW, started()!!.action)
        }

        // Plain http to another host shows the blocked error screen instead.
        assertTrue(c.shouldOverrideUrlLoading(main.web, "http://news.example/"))
        assertEquals(main.getString(R.string.error_blocked_title), title())
    }

    // ── Load errors ────────────────────────────────────────────────────────────

    private fun freshLoad() = main.loadUrl("https://app-site.example/orders", false)

    @Test
    fun eachFailureShowsItsScreen() {
        val icon = main.binding.errorContent.icon
        // 404 and 503 have their own titles, and any other status, here 403, falls back to the
        // generic failed title.
        val cases = listOf(
            404 to R.string.error_not_found_title, 503 to R.string.error_server_title, 403 to R.string.error_failed_title
        )
        for ((status, titleRes) in cases) {
            freshLoad()
            // The request uses the WebView's current URL so that the error counts as a main-frame
            // failure of that page.
            main.client.onReceivedHttpError(main.web, request(main.web.url ?: ""), WebResourceResponse("text/html", "utf-8", status, "x", emptyMap(), ByteArrayInputStream(ByteArray(0))))
            assertEquals(main.getString(titleRes), title())
        }
        // HTTP errors show the logo icon, while the timeout below shows the offline icon.
        assertEquals(R.drawable.logo, shadowOf(icon.drawable).createdFromResId)

        freshLoad()
        main.client.onReceivedError(main.web, request("https://app-site.example/orders"), error(WebViewClient.ERROR_TIMEOUT))
        assertEquals(main.getString(R.string.error_timeout_title), title())
        assertEquals(main.getString(R.string.error_timeout_message), main.binding.errorContent.message.text.toString())
        assertEquals(R.drawable.offline, shadowOf(icon.drawable).createdFromResId)

        freshLoad()
        var cancelled = false
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        main.client.onReceivedSslError(main.web, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", Date(), Date()), "https://app-site.example/"))
        // An SSL error is cancelled, never proceeded, and shows the blocked screen.
        assertTrue(cancelled)
        assertEquals(main.getString(R.string.error_blocked_title), title())

        freshLoad()
        main.client.onReceivedError(main.web, request("https://app-site.example/orders"), error(WebViewClient.ERROR_HOST_LOOKUP))
        // A failed host lookup is treated as being offline, not as an error page.
        assertEquals("offline", main.screen())
    }

    @Test
    fun onlyFirstMainFrameFailureCountsUntilNextLoad() {
        // A subresource failure (mainFrame = false) leaves the content in place.
        main.client.onReceivedError(main.web, request("https://app-site.example/img.png", mainFrame = false), error(WebViewClient.ERROR_CONNECT))
        assertEquals("content", main.screen())

        main.client.onReceivedError(main.web, request("https://app-site.example/login"), error(WebViewClient.ERROR_UNKNOWN))
        // The second main-frame error is ignored, so the title stays the one for ERROR_UNKNOWN,
        // not the timeout title.
        main.client.onReceivedError(main.web, request("https://app-site.example/login"), error(WebViewClient.ERROR_TIMEOUT))
        assertEquals(main.getString(R.string.error_failed_title), title())
        // The failed page finishing does not replace the error screen.
        main.pageLoads("https://app-site.example/login")
        assertEquals("error", main.screen())

        // The retry's load clears the latch, so its page can show again.
        main.binding.errorContent.retryButton.performClick()
        assertEquals("https://app-site.example/login", main.shadowWeb.lastLoadedUrl)
        main.pageLoads("https://app-site.example/login")
        assertEquals("content", main.screen())
    }

    @Test
    fun errorAndOfflineButtons() {
        main.pageLoads("https://app-site.example/orders")
        // After the orders page, the error screen's secondary button loads the login URL with the
        // mask on.
        main.showError(errors.LoadError.GENERIC)
        main.binding.errorContent.secondaryButton.performClick()
        assertEquals("https://app-site.example/login", main.shadowWeb.lastLoadedUrl)
        assertTrue(main.maskActive)

        main.showOfflineState()
        // The offline settings button opens Wi-Fi settings.
        main.binding.offlineContent.settingsButton.performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started()!!.action)
        main.binding.offlineContent.retryButton.performClick()
        assertEquals("https://app-site.example/login", main.shadowWeb.lastLoadedUrl)
        assertTrue(main.maskActive)
    }

    // ── Connectivity ───────────────────────────────────────────────────────────

    @Test
    fun losingNetworkShowsOfflineAndItsReturnReloadsOnce() {
        val cm = AppHarness.app.getSystemService(ConnectivityManager::class.java)
        // Exactly one NetworkStateCallback is expected to be registered. Its events are fed to it
        // directly, with the harness switching the reported state.
        val callback = shadowOf(cm).networkCallbacks.filterIsInstance<NetworkStateCallback>().single()
        callback.onCapabilitiesChanged(cm.activeNetwork!!, AppHarness.setOnline(false))
        AppHarness.idle()
        assertEquals("offline", main.screen())

        // When the network returns, the app reloads with the mask on.
        callback.onCapabilitiesChanged(cm.activeNetwork!!, AppHarness.setOnline(true))
        AppHarness.idle()
        assertTrue(main.maskActive)
        main.pageLoads("https://app-site.example/login")
        assertEquals("content", main.screen())
        // A later onAvailable after the page has loaded starts no second masked reload.
        callback.onAvailable(cm.activeNetwork!!)
        AppHarness.idle()
        assertFalse(main.maskActive)
    }

    // ── Pull-to-refresh ────────────────────────────────────────────────────────

    @Test
    fun pullToRefreshReloadsUnlessOverlayOrLocked() {
        val swipe = main.binding.swipeRefresh
        // The refresh listener is read by reflection so the test can fire a refresh without
        // simulating a gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // At the top of the content the child cannot scroll up, so a pull is allowed and triggers
        // a masked reload.
        assertFalse(swipe.canChildScrollUp())
        listener.onRefresh()
        assertTrue(main.maskActive)
        main.showError(errors.LoadError.GENERIC)
        // While the error overlay shows, the child reports that it can scroll up, which blocks
        // pull-to-refresh.
        assertTrue(swipe.canChildScrollUp())

        swipe.isRefreshing = true
        // Locking scrolling disables the layout and also stops a refresh already spinning.
        main.setScrollLocked(true)
        assertFalse(swipe.isEnabled)
        assertFalse(swipe.isRefreshing)
        main.setScrollLocked(false)
        assertTrue(swipe.isEnabled)

        // A refresh while offline shows the offline screen instead of reloading.
        AppHarness.setOnline(false)
        listener.onRefresh()
        assertEquals("offline", main.screen())
    }

    // ── Back ───────────────────────────────────────────────────────────────────

    @Test
    fun backStepsBackOrAsksToExit() {
        main.shadowWeb.setCanGoBack(true)
        // With history available, back steps the WebView back once and shows no dialog.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, main.shadowWeb.goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())

        main.showOfflineState()
        // On the offline screen back does not go back, since the count stays 1, and asks to exit
        // instead.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, main.shadowWeb.goBackInvocations)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Confirming the exit dialog finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHarness.idle()
        assertTrue(main.isFinishing)
    }

    // ── Device checks ──────────────────────────────────────────────────────────

    @Test
    fun startWarnsAboutSuAndAsksForNotifications() {
        // Debian keeps su on the PATH, which the check counts as rooted.
        assertNotNull(AppHarness.findText(main.window.decorView, main.getString(R.string.security_device_warning)))
        // At start the app requests POST_NOTIFICATIONS and no other permission.
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }
}
