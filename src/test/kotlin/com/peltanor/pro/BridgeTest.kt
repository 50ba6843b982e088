package com.peltanor.pro

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.VibratorManager
import android.provider.Settings
import app.web.JsBridge
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.peltanor.pro.AppHarness.client
import com.peltanor.pro.AppHarness.idle
import com.peltanor.pro.AppHarness.pageLoads
import com.peltanor.pro.AppHarness.shadowWeb
import com.peltanor.pro.AppHarness.web
import com.peltanor.pro.ui.qr.QrScannerActivity
import main.handlers.ActivityCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.lang.reflect.Proxy

/** JS bridge and QR scan: the page calls window.PeltanorNative, the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val main = AppHarness.start().also {
        it.pageLoads("https://app-site.example/dashboard")
        shadowOf(it).nextStartedActivity // the notification permission request
    }
    private val bridge = main.shadowWeb.getJavascriptInterface("PeltanorNative") as JsBridge

    private fun lastScript(): String? = idle().let { main.shadowWeb.lastEvaluatedJavascript }

    private fun callback(name: String, message: String, success: Boolean) =
        "window.$name && window.$name({\"success\":$success,\"message\":\"$message\"});"

    @Test
    fun pageOutsideAppHostsIsRefused() {
        main.client.onPageStarted(main.web, "https://evil.example/", null)
        assertEquals("{\"error\":\"forbidden\"}", bridge.getAppInfo())
        assertFalse(bridge.canUseBiometrics())
        bridge.authenticateBiometric("cb")
        assertEquals(callback("cb", "forbidden", false), lastScript())
        bridge.copyToClipboard("l", "secret")
        bridge.openSettings()
        bridge.scanQr("qr")
        assertEquals(callback("qr", "forbidden", false), lastScript())
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(AppHarness.app.getSystemService(ClipboardManager::class.java).primaryClip)
    }

    @Test
    fun appInfoAndCallbackNames() {
        val info = org.json.JSONObject(bridge.getAppInfo())
        assertEquals("android", info.getString("platform"))
        assertEquals("com.peltanor.pro", info.getString("packageName"))
        assertEquals("1.0.19", info.getString("versionName"))
        assertEquals(10019, info.getInt("versionCode"))

        bridge.sendCallback("app.onDone_2", "ok \"x\"", true)
        assertEquals("window.app.onDone_2 && window.app.onDone_2({\"success\":true,\"message\":\"ok \\\"x\\\"\"});", lastScript())
        bridge.sendCallback("a();alert(1)", "x", true)
        bridge.sendCallback("", "x", true)
        assertEquals("window.app.onDone_2 && window.app.onDone_2({\"success\":true,\"message\":\"ok \\\"x\\\"\"});", lastScript())
    }

    @Test
    fun biometricsUnavailableAnswersTheCallbackAvailableShowsPromptWhoseResultsReachThePage() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(AppHarness.app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(false)
        assertFalse(bridge.canUseBiometrics())
        bridge.authenticateBiometric("auth")
        assertEquals(callback("auth", main.getString(R.string.biometric_unavailable), false), lastScript())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        biometrics.setCanAuthenticate(true)
        assertTrue(bridge.canUseBiometrics())
        bridge.authenticateBiometric("auth")
        idle()
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals(main.getString(R.string.biometric_prompt_title), prompt.title)
        assertEquals(main.getString(R.string.biometric_prompt_subtitle), prompt.subtitle)
        val before = lastScript()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        assertEquals(before, lastScript())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(lastScript()!!.startsWith("window.auth && window.auth({\"success\":true"))

        bridge.authenticateBiometric("auth")
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        assertEquals(callback("auth", "Too many attempts", false), lastScript())
    }

    @Test
    fun hapticClipboardShareSettingsAndScrollLock() {
        val vibrator = shadowOf(main.getSystemService(VibratorManager::class.java).defaultVibrator)
        for ((strength, ms) in listOf("HEAVY" to 40L, "medium" to 25L, null to 15L)) {
            bridge.haptic(strength); idle()
            assertEquals(ms, vibrator.milliseconds)
        }

        val clipboard = main.getSystemService(ClipboardManager::class.java)
        bridge.copyToClipboard(null, "code 42"); idle()
        assertEquals("Sample-App", clipboard.primaryClip!!.description.label)
        bridge.copyToClipboard("Code", " "); idle()
        assertEquals("code 42", clipboard.primaryClip!!.getItemAt(0).text)

        bridge.share("Title", "Look", "https://app-site.example/x"); idle()
        val chooser = shadowOf(main).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Look\nhttps://app-site.example/x", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))

        bridge.openSettings(); idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.peltanor.pro", settings.dataString)

        bridge.setOverlayScrollLocked(true); idle()
        assertFalse(main.binding.swipeRefresh.isEnabled)
        bridge.setOverlayScrollLocked(false); idle()
        assertTrue(main.binding.swipeRefresh.isEnabled)
    }

    @Test
    fun softNavigationShowsAndHidesSkeletonAndSavesUrl() {
        val skeleton = main.binding.loadingContent.root
        bridge.notifySoftNavStart("https://app-site.example/orders"); idle()
        assertTrue(AppHarness.visible(skeleton))
        bridge.notifySoftNavEnd("https://app-site.example/orders")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500))
        assertFalse(AppHarness.visible(skeleton))
        assertEquals("https://app-site.example/orders", main.settings.prefs.getString("last_visited_url", null))

        val splashUp = AppHarness.start()
        splashUp.client.onPageStarted(splashUp.web, "https://app-site.example/login", null)
        (splashUp.shadowWeb.getJavascriptInterface("PeltanorNative") as JsBridge).notifySoftNavStart(null); idle()
        assertFalse(AppHarness.visible(splashUp.binding.loadingContent.root))
    }

    private fun barcode(value: String?, format: Int) = Barcode(Proxy.newProxyInstance(
        BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)
    ) { _, m, _ ->
        when {
            m.name == "getRawValue" -> value
            m.name == "getFormat" -> format
            m.returnType == Int::class.javaPrimitiveType -> 0
            else -> null
        }
    } as BarcodeSource)

    @Test
    fun scanQrOpensScannerAndItsFirstValueReachesThePage() {
        bridge.scanQr("onScan"); idle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, request.intent.component!!.className)

        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, request.intent).setup().get()
        val detected = ActivityCallback(scanner, 2)
        detected(listOf(barcode(null, Barcode.FORMAT_QR_CODE), barcode("TICKET-0", Barcode.FORMAT_EAN_13)))
        assertFalse(scanner.isFinishing)
        detected(listOf(barcode("TICKET-1", Barcode.FORMAT_EAN_13), barcode("TICKET-2", Barcode.FORMAT_QR_CODE)))
        detected(listOf(barcode("TICKET-3", Barcode.FORMAT_QR_CODE)))
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)

        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals(callback("onScan", "TICKET-1", true), lastScript())

        bridge.scanQr("onScan"); idle()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(callback("onScan", "cancelled", false), lastScript())
    }
}
