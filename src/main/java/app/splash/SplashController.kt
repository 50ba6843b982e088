/*
 * Connects a splash activity to pre-draw and view-hierarchy listeners. u installs a
 * SplashHierarchyListener on the window's decor view. z stores its callback in h, then replaces
 * the pre-draw listener on the content view, so at most one SplashPreDrawListener from this
 * controller stays registered.
 */
package app.splash

import A1.k_2
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.peltanor.pro.ui.splash.SplashActivity

class SplashController(activity: SplashActivity) : k_2(activity){
	private var preDrawListener: SplashPreDrawListener? = null
	private val hierarchyListener = SplashHierarchyListener(
		owner = this,
		activity = activity
	)
	override fun u() {
		val activity = this.g as SplashActivity
		val theme = activity.theme
		A(theme, TypedValue())
		(activity.window.decorView as ViewGroup)
			.setOnHierarchyChangeListener(hierarchyListener)
	}
	override fun z(callback: L0.h_2) {
		h = callback
		val splashActivity = this.g as SplashActivity
		val contentView = splashActivity.findViewById<View>(android.R.id.content)
		val observer = contentView.viewTreeObserver

		preDrawListener?.let {
			// removeOnPreDrawListener throws on a dead observer, so the old listener is removed
			// only while the observer is still alive.
			if (observer.isAlive) {
				observer.removeOnPreDrawListener(it)
			}
		}

		preDrawListener = SplashPreDrawListener(
			controller = this,
			contentView = contentView,
			1
		)

		observer.addOnPreDrawListener(preDrawListener)
	}
}
