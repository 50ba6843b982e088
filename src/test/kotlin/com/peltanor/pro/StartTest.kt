package com.peltanor.pro

import com.peltanor.pro.AppHarness.screen
import com.peltanor.pro.AppHarness.shadowWeb
import org.junit.Assert.assertEquals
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
        println("MainActivity loads ${main.shadowWeb.lastLoadedUrl}; shows ${main.screen()}; splash version text: $version")
        assertEquals("https://app-site.example/login", main.shadowWeb.lastLoadedUrl)
        assertEquals("splash", main.screen())
    }
}
