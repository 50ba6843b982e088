/*
 * Starts the app through AppHarness as the launcher does, and checks the first URL loaded, the
 * splash screen and its progress bar, and the offline start. The start URL comes from a launching
 * link on the app host, then from the last_visited_url preference, then from the login page. While
 * the splash shows, page progress only moves the bar forward and is capped below 100 until the
 * first page finishes.
 */
package com.peltanor.pro

import android.view.View
import com.peltanor.pro.AppHarness.pageLoads
import com.peltanor.pro.AppHarness.screen
import com.peltanor.pro.AppHarness.shadowWeb
import com.peltanor.pro.AppHarness.web
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command runs this class: the app as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensMainScreenOnLoginPage() {
        val main = AppHarness.start()
        val version = main.binding.splashContent.versionText.text
        // Prints the start state so that running the start command shows what the app loaded and
        // displayed.
        println("MainActivity loads ${main.shadowWeb.lastLoadedUrl}; shows ${main.screen()}; splash version text: $version")
        assertEquals("https://app-site.example/login", main.shadowWeb.lastLoadedUrl)
        assertEquals("splash", main.screen())
        assertTrue(version.contains("1.0.19"))
        // The splash animation is expected to be running while the first page loads.
        assertTrue(main.splashAnimator!!.running)
    }

    @Test
    fun startUrlIsLaunchingLinkThenLastVisitedPage() {
        assertEquals("https://app-site.example/orders/7", AppHarness.start(link = "https://app-site.example/orders/7").shadowWeb.lastLoadedUrl)
        AppHarness.app.getSharedPreferences("settings", 0).edit().putString("last_visited_url", "https://app-site.example/profile").commit()
        // With no link, the saved last visited page wins over the login page.
        assertEquals("https://app-site.example/profile", AppHarness.start().shadowWeb.lastLoadedUrl)
        // A link to another host is not a start URL.
        assertEquals("https://app-site.example/profile", AppHarness.start(link = "https://elsewhere.example/x").shadowWeb.lastLoadedUrl)
    }

    @Test
    fun offlineAtStartShowsOfflineScreenWithoutSplash() {
        val main = AppHarness.start(online = false)
        assertEquals("offline", main.screen())
        assertEquals(View.GONE, main.binding.splashContent.root.visibility)
        // Offline at start, nothing is loaded at all and the splash is skipped.
        assertEquals(null, main.shadowWeb.lastLoadedUrl)
    }

    @Test
    fun splashBarMovesForwardUpTo95ThenFirstPageFillsItAndShowsContent() {
        val main = AppHarness.start()
        val bar = main.binding.splashContent.logoContainer.progress
        val chrome = main.shadowWeb.webChromeClient
        chrome.onProgressChanged(main.web, 40); AppHarness.idle()
        assertEquals(40, bar.progress)
        // Progress never moves backward, so 20 after 40 leaves the bar at 40.
        chrome.onProgressChanged(main.web, 20); AppHarness.idle()
        assertEquals(40, bar.progress)
        // Values above 95 are capped: 99 shows as 95.
        chrome.onProgressChanged(main.web, 99); AppHarness.idle()
        assertEquals(95, bar.progress)
        main.pageLoads("https://app-site.example/login")
        // The first page finishing fills the bar to 100 and ends the splash.
        assertEquals(100, bar.progress)
        assertEquals("content", main.screen())
        assertTrue(main.binding.swipeRefresh.isShown)
        assertFalse(main.showSplash)
    }
}
