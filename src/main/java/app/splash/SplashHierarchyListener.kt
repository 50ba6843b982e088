/*
 * Watches the decor view for a SplashScreenView being added as a child. When one appears, it
 * computes system window insets from the splash view's root and then removes itself from the decor
 * view, so it acts on the first such child only. Removals are ignored.
 */
package app.splash

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.window.SplashScreenView
import com.peltanor.pro.ui.splash.SplashActivity

internal class SplashHierarchyListener(
    private val owner: SplashController,
    private val activity: SplashActivity
) : ViewGroup.OnHierarchyChangeListener {
    override fun onChildViewAdded(parent: View, child: View) {
        if (child is SplashScreenView) {
            val insets = WindowInsets.Builder().build()

            val buffer = Rect(
                Int.MIN_VALUE,
                Int.MIN_VALUE,
                Int.MAX_VALUE,
                Int.MAX_VALUE
            )

            if (insets === child.rootView.computeSystemWindowInsets(insets, buffer)) {
                // Result is not used
                buffer.isEmpty
            }

            (activity.window.decorView as ViewGroup)
                .setOnHierarchyChangeListener(null)
        }
    }
    override fun onChildViewRemoved(parent: View, child: View) = Unit
}
