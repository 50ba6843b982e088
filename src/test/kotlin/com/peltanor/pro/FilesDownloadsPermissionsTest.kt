/*
 * Checks, under Robolectric, how MainActivity's WebChromeClient, download listener and permission
 * callbacks handle file uploads, downloads and page permission requests, using fake
 * FileChooserParams and PermissionRequest objects. It inspects the intents the app starts and the
 * answers it hands back to the page. Each test begins with a launched activity whose first page
 * has loaded and whose notification permission request is already answered, so the next
 * activity-for-result is one the test itself triggers. choose opens a chooser and pick taps a
 * label and peeks the started intent. answer later consumes that same intent with a result, and
 * the page's replies collect in answers in arrival order.
 */
package com.peltanor.pro

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import androidx.appcompat.app.AlertDialog
import com.peltanor.pro.AppHarness.idle
import com.peltanor.pro.AppHarness.pageLoads
import com.peltanor.pro.AppHarness.shadowWeb
import com.peltanor.pro.AppHarness.web
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** File upload, downloads and page permissions, through the clients that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class FilesDownloadsPermissionsTest {
    /**
     * The controller is kept, not just the activity, so a test can drive pause, stop and destroy.
     */
    private val controller = AppHarness.launch()
    private val main = controller.get().also {
        it.pageLoads("https://app-site.example/dashboard")
        // Answers the notification permission request, as Android does before it takes another.
        shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
    }
    /**
     * A getter, so each use reads the client that is registered at that moment.
     */
    private val chrome get() = main.shadowWeb.webChromeClient
    /**
     * Holds one entry per file chooser callback, in order. Null means the page was told nothing
     * was picked, and a list holds the returned URIs.
     */
    private val answers = mutableListOf<List<Uri>?>()

    /**
     * Only the mode and the accept types vary, and the other params return fixed values. With no
     * types, as in choose(), the camera is still offered. The assertion expects onShowFileChooser
     * to return true, which keeps the callback with the app. idle lets the chooser dialog appear
     * before it is fetched.
     */
    private fun choose(vararg types: String, multiple: Boolean = false): AlertDialog {
        val params = object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(chrome.onShowFileChooser(main.web, { answers += it?.toList() }, params))
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads the dialog's labels in display order, so they can be compared with string resources.
     */
    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    /**
     * indexOf gives -1 when the label is absent. The intent is peeked, not taken, so a later
     * answer() still finds it as the next activity for result.
     */
    private fun AlertDialog.pick(label: String): Intent {
        listView.performItemClick(null, items().indexOf(label), 0)
        idle()
        return shadowOf(main).peekNextStartedActivityForResult().intent
    }

    /**
     * Takes the oldest pending activity-for-result and delivers the code and data to it, as the
     * system does when a picker returns.
     */
    private fun answer(code: Int, data: Intent?) =
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, code, data)

    @Test
    fun chooserOffersCameraForImagesThenGalleryAndFiles() {
        val s = { id: Int -> main.getString(id) }
        // With no accept types the camera leads the list, while a PDF-only chooser offers only
        // gallery and files.
        assertEquals(listOf(s(R.string.chooser_camera), s(R.string.chooser_gallery), s(R.string.chooser_files)), choose().items())
        assertEquals(listOf(s(R.string.chooser_gallery), s(R.string.chooser_files)), choose("application/pdf").items())
        // The first chooser is answered with null when the second one opens.
        assertEquals(listOf<List<Uri>?>(null), answers)
    }

    @Test
    fun galleryAndFilesIntentsAndPickedUrisReachThePage() {
        // Multiple mode with an image type is expected to become ACTION_PICK with that type and
        // EXTRA_ALLOW_MULTIPLE set.
        val gallery = choose("image/*", multiple = true).pick(main.getString(R.string.chooser_gallery))
        assertEquals(Intent.ACTION_PICK, gallery.action)
        assertEquals("image/*", gallery.type)
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // Multiple picks arrive as ClipData items, and the page should get every item in order, a
        // then b.
        answer(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        assertEquals(listOf(a, b), answers.last())

        val pdf = choose("application/pdf").pick(main.getString(R.string.chooser_files))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pdf.action)
        assertEquals("application/pdf", pdf.type)
        // A single pick comes back as the intent's data URI and reaches the page as a one-element
        // list.
        answer(Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(a), answers.last())

        val docs = choose("application/pdf", "text/plain").pick(main.getString(R.string.chooser_files))
        assertEquals("*/*", docs.type)
        assertArrayEquals(arrayOf("application/pdf", "text/plain"), docs.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        answer(Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
        // Three choosers give three answers, so no chooser is answered twice or skipped.
        assertEquals(3, answers.size)
    }

    @Test
    fun cameraCaptureReturnsItsFile() {
        val capture = choose("image/*").pick(main.getString(R.string.chooser_camera))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera writes to a URI that the app supplies under its own FileProvider authority.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.peltanor.pro.fileprovider", output.authority)
        // RESULT_OK with no data still yields the supplied output URI, because the capture intent
        // returns nothing itself.
        answer(Activity.RESULT_OK, null)
        assertEquals(listOf(output), answers.last())
    }

    @Test
    fun cancelledDialogAndDestroyAnswerNull() {
        // Cancelling the dialog before any option is picked answers null.
        choose().cancel()
        idle()
        assertEquals(listOf<List<Uri>?>(null), answers)
        choose()
        // A chooser still open when the activity is destroyed is also answered null, so the page's
        // callback is not left pending.
        controller.pause().stop().destroy()
        assertEquals(listOf<List<Uri>?>(null, null), answers)
    }

    @Test
    fun downloadsOnlyFromAppAndPaymentHosts() {
        val url = "https://app-site.example/files/report.pdf"
        // The cookie set here for the download URL is expected in the request's Cookie header, so
        // the server sees the same session.
        CookieManager.getInstance().setCookie(url, "JSESSIONID=abc")
        // The Content-Disposition filename, report.pdf, becomes both the title and the end of the
        // destination path, and the user agent is passed on as a header.
        main.shadowWeb.downloadListener.onDownloadStart(url, "UA/1", "attachment; filename=report.pdf", "application/pdf", 10)
        val dm = shadowOf(main.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/report.pdf"))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("JSESSIONID=abc") })
        assertEquals(main.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // This host is neither the app's nor the payment host. No second request is queued, so the
        // count stays 1, and the blocked toast replaces the started one.
        main.shadowWeb.downloadListener.onDownloadStart("https://files.example/x.zip", "UA/1", null, "application/zip", 10)
        assertEquals(1, dm.requestCount)
        assertEquals(main.getString(R.string.download_host_blocked), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Records what the app does with a page's permission request: the resources it granted, or how
     * many times it called deny.
     */
    private inner class Request(private val from: String, private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = 0
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { denied++ }
    }

    /** Answers the runtime permission request that the app made last, as the system dialog does. */
    private fun answerPermission(result: Int): Array<String> {
        // intArrayOf(result) holds one result, which matches the single permission that each
        // request in these tests asks for.
        val asked = shadowOf(main).lastRequestedPermission.requestedPermissions
        // The two extras carry the permission names and their results in the form the system's
        // permission dialog returns them.
        answer(Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        return asked
    }

    @Test
    fun pagePermissions() {
        val foreign = Request("https://evil.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // A foreign origin is denied at once, without any runtime prompt.
        chrome.onPermissionRequest(foreign)
        assertEquals(1, foreign.denied)

        val midi = Request("https://app-site.example/", PermissionRequest.RESOURCE_MIDI_SYSEX)
        // MIDI sysex needs no runtime permission, so the app's own origin gets it granted
        // directly.
        chrome.onPermissionRequest(midi)
        assertEquals(listOf(PermissionRequest.RESOURCE_MIDI_SYSEX), midi.granted)

        val camera = Request("https://pay.paylink.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Camera for the payment host waits on the CAMERA runtime permission, and nothing is
        // granted before that answer arrives.
        chrome.onPermissionRequest(camera)
        assertNull(camera.granted)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), answerPermission(PackageManager.PERMISSION_DENIED))
        // A denied runtime permission denies the page exactly once and clears the pending request.
        assertEquals(1, camera.denied)
        assertNull(main.pendingPermissionRequest)

        // Camera and microphone each need their own permission before the page gets both.
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val media = Request("https://app-site.example/", *both)
        chrome.onPermissionRequest(media)
        // Granting on the shadow application first means the app's permission check sees CAMERA as
        // held when the result arrives.
        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.CAMERA)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), answerPermission(PackageManager.PERMISSION_GRANTED))
        // After CAMERA alone the page still waits, and the next runtime request is for
        // RECORD_AUDIO.
        assertNull(media.granted)
        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), answerPermission(PackageManager.PERMISSION_GRANTED))
        // Only once both runtime permissions are held does the page get both resources together,
        // in the order it asked for them.
        assertEquals(both.toList(), media.granted)

        var geolocation: Pair<Boolean, Boolean>? = null
        // Geolocation is refused and not retained, even for the app's own origin.
        chrome.onGeolocationPermissionsShowPrompt("https://app-site.example/") { _, allow, retain -> geolocation = allow to retain }
        assertEquals(false to false, geolocation)
    }
}
