package com.peltanor.pro

import android.webkit.CookieManager
import app.web.UrlPolicy
import backend.DeviceBackend
import com.google.android.gms.tasks.Tasks
import com.peltanor.pro.AppHarness.pageLoads
import com.peltanor.pro.AppHarness.shadowWeb
import main.handlers.ResultHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's DeviceRegistrar against the backend stand-in, over real HTTP on loopback. */
@RunWith(RobolectricTestRunner::class)
class DeviceRegistrarTest {
    private var backend: DeviceBackend? = null
    private val main by lazy { AppHarness.start() }
    private val registrar get() = main.deviceTokenRegistrar

    private fun serve(header: String, csrf: String, vararg cookies: String): DeviceBackend {
        val b = DeviceBackend("s1", header, csrf).also { backend = it }
        System.setProperty("app.base_url", b.baseUrl)
        cookies.forEach { CookieManager.getInstance().setCookie(UrlPolicy.origin('/'), it) }
        return b
    }

    @After
    fun stop() {
        System.clearProperty("app.base_url")
        backend?.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    private fun answerCsrf(token: String, header: String) = main.shadowWeb.lastEvaluatedJavascriptCallback
        .onReceiveValue("\"{\\\"token\\\":\\\"$token\\\",\\\"header\\\":\\\"$header\\\"}\"")

    @Test
    fun fcmTokenIsStoredRegisteredAndUnregisteredWithCookieCsrfThenThrottled() {
        val b = serve("X-XSRF-TOKEN", "t/1", "JSESSIONID=s1", "XSRF-TOKEN=t%2F1")
        ResultHandler<Any?>(main, 0).onComplete(Tasks.forException(IllegalStateException("no Firebase")))
        ResultHandler<Any?>(main, 0).onComplete(Tasks.forResult("fcm-1"))
        assertEquals("fcm-1", main.settings.prefs.getString("fcm_token", null))
        waitFor { b.tokens == setOf("fcm-1") && !registrar.inProgress.get() }

        registrar.registerFcmToken(null, false)
        assertFalse(registrar.inProgress.get())
        registrar.unregisterDevice("fcm-1", null, null)
        assertTrue(b.tokens.isEmpty())
        registrar.registerFcmToken(null, true)
        waitFor { b.tokens == setOf("fcm-1") }
    }

    @Test
    fun metaCsrfFromThePageWinsOverTheCookie() {
        val b = serve("X-META", "m1", "JSESSIONID=s1", "XSRF-TOKEN=cookie")
        main.settings.prefs.edit().putString("fcm_token", "fcm-2").commit()
        registrar.registerFcmToken(main.binding.webView, false)
        answerCsrf("m1", "X-META")
        waitFor { b.tokens == setOf("fcm-2") }
    }

    @Test
    fun refusedWithoutSessionOrWithWrongCsrf() {
        val b = serve("X-CSRF-TOKEN", "t1")
        assertFalse(registrar.registerDevice("fcm-3", "t1", null))
        CookieManager.getInstance().setCookie(UrlPolicy.origin('/'), "JSESSIONID=s1")
        assertFalse(registrar.registerDevice("fcm-3", "wrong", null))
        assertTrue(registrar.registerDevice("fcm-3", "t1", null))
        assertEquals(setOf("fcm-3"), b.tokens)
    }

    @Test
    fun dashboardRegistersOnceAndLoginUnregisters() {
        val b = serve("X-CSRF-TOKEN", "t1", "JSESSIONID=s1")
        main.settings.prefs.edit().putString("fcm_token", "fcm-4").commit()
        main.pageLoads("https://app-site.example/dashboard")
        answerCsrf("t1", "X-CSRF-TOKEN")
        waitFor { b.tokens == setOf("fcm-4") && !registrar.inProgress.get() }
        main.pageLoads("https://app-site.example/dashboard/orders")
        assertFalse(registrar.inProgress.get())

        main.pageLoads("https://app-site.example/login")
        answerCsrf("t1", "X-CSRF-TOKEN")
        waitFor { b.tokens.isEmpty() }
    }
}
