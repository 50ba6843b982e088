/*
 * Checks the logging front end and several bundled helpers through what they visibly do. Log2
 * forwards each call to every AppLog in its trees, and only warnings and errors reach logcat under
 * the two tags that logcat() filters on. The remaining tests cover the natural-order comparators,
 * a map-backed set and its shared empty instance, a reflective addSuppressed lookup, and the
 * splash activity's decor-view listener.
 */
package com.peltanor.pro

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.window.SplashScreenView
import app.logging.AppLog
import app.logging.Log2
import app.reflect.ThrowableSuppression
import collections.comparator.NaturalOrderComparator
import collections.set.BackingMap
import collections.set.MapBackedSet
import com.peltanor.pro.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Log2/AppLog, and the library code that the app carries. */
@RunWith(RobolectricTestRunner::class)
class LoggingAndLibraryTest {
    /**
     * Only these two tags count, so framework log lines cannot affect the assertions.
     */
    private fun logcat() = ShadowLog.getLogs().filter { it.tag == "DemoApp" || it.tag == "Bridge" }

    @Test
    fun log2ForwardsToPlantedLogsAndOnlyWarningsReachLogcat() {
        // A second AppLog doubles every line that reaches logcat, which shows that each call goes
        // to every tree.
        val extra = AppLog(1)
        Log2.trees += extra
        try {
            Log2.d("debug %s", 1)
            Log2.i("info")
            // With 90 as the argument, the format gives disk at 90%, and it appears twice, once
            // per tree. The debug and info calls leave logcat untouched.
            Log2.w("disk at %d%%", 90)
            assertEquals(listOf(Log.WARN to "disk at 90%", Log.WARN to "disk at 90%"), logcat().map { it.type to it.msg })
        } finally {
            // Removed in finally, so the shared tree list is restored for other tests even when an
            // assertion fails.
            Log2.trees -= extra
        }
        ShadowLog.clear()
        // The tag override lasts for one line only, so the error that follows falls back to
        // DemoApp.
        Log2.trees[0].currentTag.set("Bridge")
        // With no arguments the message is not formatted, so the bare percent sign stays as
        // written.
        Log2.w("100% done")
        Log2.e(RuntimeException("boom"), "failed %s", "upload")
        val (tagged, error) = logcat()
        assertEquals("Bridge" to "100% done", tagged.tag to tagged.msg)
        assertEquals("DemoApp", error.tag)
        assertEquals(Log.ERROR, error.type)
        // The message comes first, then a newline, then the throwable's stack trace.
        assertTrue(error.msg.startsWith("failed upload\njava.lang.RuntimeException: boom"))
    }

    @Test
    fun emptyMessageLogsTraceAloneOrNothingAndForwarderNeverWrites() {
        val logcat = AppLog(1)
        // An empty message with no throwable writes nothing at all.
        logcat.writeLog(Log.WARN, null, "")
        assertTrue(logcat().isEmpty())
        // An empty message with a throwable writes the stack trace alone.
        logcat.writeLog(Log.WARN, IllegalStateException("bad"), "")
        assertTrue(logcat().single().msg.startsWith("java.lang.IllegalStateException: bad"))
        // An AppLog built with 0 is expected to throw AssertionError instead of writing.
        assertThrows(AssertionError::class.java) { AppLog(0).writeLog(Log.ERROR, null, "x") }
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun comparatorOrdersNaturallyAndReversesToSharedInstance() {
        val numbers = listOf(3, 1, 2) as List<Comparable<Any>>
        assertEquals(listOf(1, 2, 3), numbers.sortedWith(NaturalOrderComparator.ASCENDING))
        assertEquals(listOf(3, 2, 1), numbers.sortedWith(NaturalOrderComparator.DESCENDING))
        // Reversing either constant returns the other shared instance, not a new comparator.
        assertSame(NaturalOrderComparator.DESCENDING, NaturalOrderComparator.ASCENDING.reversed())
        assertSame(NaturalOrderComparator.ASCENDING, NaturalOrderComparator.DESCENDING.reversed())
    }

    @Test
    fun mapBackedSetAddsRemovesIteratesAndEmptyIsReadOnly() {
        val set = MapBackedSet<String>(BackingMap())
        assertTrue(set.add("a"))
        assertTrue(set.addAll(listOf("b", "c")))
        // A duplicate add returns false, and so does removing an element that is already gone.
        assertFalse(set.add("a"))
        assertTrue("b" in set)
        assertTrue(set.remove("b"))
        assertFalse(set.remove("b"))
        val it = set.iterator()
        assertEquals("a", it.next())
        // Removing through the iterator also removes the element from the backing map.
        it.remove()
        assertEquals(listOf("c"), set.toList())

        @Suppress("UNCHECKED_CAST")
        val empty = MapBackedSet.EMPTY as MapBackedSet<String>
        // EMPTY rejects even an empty addAll, so the shared instance can never change.
        assertThrows(UnsupportedOperationException::class.java) { empty.addAll(emptyList()) }
        assertThrows(UnsupportedOperationException::class.java) { empty.add("x") }
        assertTrue(empty.isEmpty())
    }

    @Test
    fun addSuppressedMethodAddsSuppressedException() {
        val main = RuntimeException("main")
        val extra = IllegalStateException("extra")
        // addSuppressedMethod is nullable, and the !! expects it to be found on this runtime.
        ThrowableSuppression.addSuppressedMethod!!.invoke(main, extra)
        assertSame(extra, main.suppressed.single())
    }

    @Test
    fun splashHierarchyListenerLeavesOnceSplashScreenViewIsAdded() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        val decor = splash.window.decorView as ViewGroup
        // Read by reflection to see whether the activity's hierarchy listener is still installed
        // on the decor view.
        val field = ViewGroup::class.java.getDeclaredField("mOnHierarchyChangeListener").apply { isAccessible = true }
        decor.addView(View(splash))
        // An ordinary child leaves the listener in place.
        assertNotNull(field.get(decor))
        decor.addView(SplashScreenView(splash))
        // Adding a SplashScreenView removes the listener, so it stops watching after that one
        // event.
        assertNull(field.get(decor))
    }
}
